// Stand-in for Realm Java (native, no JVM build): live query results. They run their query again
// whenever the Realm changed since they last looked, and their listeners run after each commit
// (on the thread that made the results).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> setListeners = new ArrayList<>();
    private final Runnable observer = Realm.onThisThread(this::notifyListeners);
    private List<E> rows;
    private long version = -1;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> rows() {
        if (rows == null || realm == null || version != realm.data.version) {
            rows = query.run();
            version = realm == null ? -1 : realm.data.version;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    /**
     * Always true in this stub; in Realm, results from findAllAsync report false until their query
     * finishes.
     */
    public boolean isLoaded() {
        return true;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, () -> new ArrayList<>(rows()));
    }

    public RealmResults<E> sort(String field) {
        return where().sort(field).findAll();
    }

    public RealmResults<E> sort(String field, Sort order) {
        return where().sort(field, order).findAll();
    }

    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        realm.remove(new ArrayList<>((List) rows()));
        return any;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        observe();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        setListeners.add(listener);
        observe();
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        setListeners.clear();
        if (realm != null) {
            realm.data.observers.remove(observer);
        }
    }

    private void observe() {
        if (realm != null && !realm.data.observers.contains(observer)) {
            realm.data.observers.add(observer);
        }
    }

    void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
            listener.onChange(this);
        }
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : new ArrayList<>(setListeners)) {
            // Every delivery passes null here; Realm passes null only on the first delivery of an
            // async query and a real change set after that.
            listener.onChange(this, null);
        }
    }
}
