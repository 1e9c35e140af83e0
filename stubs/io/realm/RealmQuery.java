// Stand-in for Realm Java (native, no JVM build): conditions on field values (read by reflection),
// joined by AND, with or() starting an alternative; then sort, distinct and limit.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    private final Realm realm;
    private final Supplier<List<E>> source;
    private final List<List<Predicate<Object>>> alternatives = new ArrayList<>();
    private final List<Runnable> steps = new ArrayList<>();
    private List<E> rows;

    RealmQuery(Realm realm, Supplier<List<E>> source) {
        this.realm = realm;
        this.source = source;
        alternatives.add(new ArrayList<>());
    }

    private RealmQuery<E> condition(String field, Predicate<Object> test) {
        alternatives.get(alternatives.size() - 1).add(row -> test.test(value(row, field)));
        return this;
    }

    /**
     * This stub looks up a field only by its exact name, so a linked path such as "a.b", which
     * Realm accepts, throws here, and unknown names throw only when the query runs rather than
     * when the condition is added.
     */
    static Object value(Object row, String field) {
        return Realm.get(Realm.field(row.getClass(), field), row);
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        return condition(field, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String field, Object value) {
        return condition(field, v -> !same(v, value));
    }

    public RealmQuery<E> greaterThan(String field, Object value) {
        return condition(field, v -> v != null && compare(v, value) > 0);
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return condition(field, v -> v != null && (casing == Case.INSENSITIVE
                ? v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : v.toString().contains(value)));
    }

    public RealmQuery<E> in(String field, String[] values) {
        List<String> allowed = Arrays.asList(values);
        return condition(field, allowed::contains);
    }

    public RealmQuery<E> or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String field, Sort order) {
        Comparator<E> comparator = (a, b) -> compare(value(a, field), value(b, field));
        steps.add(() -> rows.sort(order == Sort.ASCENDING ? comparator : comparator.reversed()));
        return this;
    }

    public RealmQuery<E> distinct(String field) {
        steps.add(() -> {
            Set<Object> seen = new HashSet<>();
            rows.removeIf(row -> !seen.add(value(row, field)));
        });
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        steps.add(() -> {
            if (rows.size() > limit) {
                rows = new ArrayList<>(rows.subList(0, (int) limit));
            }
        });
        return this;
    }

    public long count() {
        return run().size();
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this);
    }

    /**
     * In this stub the query runs at once, whenever the results are first read, and the listeners
     * are called on the next looper turn; in Realm, the results stay empty and unloaded until the
     * background query finishes.
     */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = findAll();
        Realm.post(results::notifyListeners);
        return results;
    }

    synchronized List<E> run() {
        rows = new ArrayList<>();
        for (E row : source.get()) {
            if (matches(row)) {
                rows.add(row);
            }
        }
        for (Runnable step : steps) {
            step.run();
        }
        return rows;
    }

    private boolean matches(Object row) {
        for (List<Predicate<Object>> conditions : alternatives) {
            boolean all = true;
            for (Predicate<Object> condition : conditions) {
                all = all && condition.test(row);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
