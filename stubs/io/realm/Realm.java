// Stand-in for Realm Java (native, no JVM build): an in-memory Realm. The objects of each
// configuration (its path) are kept for the life of the process, by class and primary key;
// instances of one path share them. Writes copy objects in, listeners run after each commit, on
// the thread that registered them (a commit on another thread posts them to its looper).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Realm implements Closeable {
    private static final Map<String, Data> files = new HashMap<>();
    private static Context context;
    private static RealmConfiguration defaultConfiguration;

    final Data data;
    private final RealmConfiguration configuration;
    private final List<RealmChangeListener<Realm>> listeners = new ArrayList<>();

    private Realm(RealmConfiguration configuration, Data data) {
        this.configuration = configuration;
        this.data = data;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File directory() {
        if (context == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return context.getFilesDir();
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return getInstance(defaultConfiguration);
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Data data = files.get(configuration.getPath());
        if (data != null && !Arrays.equals(data.key, configuration.getEncryptionKey())) {
            throw new IllegalArgumentException("Realm file decryption failed: " + configuration.getPath());
        }
        if (data != null && data.schemaVersion != configuration.getSchemaVersion()) {
            if (!configuration.deleteRealmIfMigrationNeeded) {
                throw new IllegalStateException("Migration is required: " + configuration.getPath());
            }
            deleteRealm(configuration);
            data = null;
        }
        if (data == null) {
            data = new Data(configuration);
            files.put(configuration.getPath(), data);
        }
        Realm realm = new Realm(configuration, data);
        data.instances.add(realm);
        return realm;
    }

    /**
     * This stub drops the data and marks its objects invalid even while instances of the path are
     * still open; Realm throws IllegalStateException instead when any instance of the
     * configuration is not closed.
     */
    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        Data data = files.remove(configuration.getPath());
        if (data == null) {
            return false;
        }
        for (List<RealmModel> table : data.tables.values()) {
            for (RealmModel row : table) {
                invalidate(row);
            }
        }
        return true;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * In this stub, close only stops this instance from getting commit notices, and the instance
     * stays usable afterwards; in Realm, any later use of a closed instance throws
     * IllegalStateException.
     */
    public void close() {
        data.instances.remove(this);
    }

    /**
     * Empty in this stub, since every instance of a path reads the same in-memory data and always
     * sees the latest writes; in Realm, refresh moves the instance to the newest version and can
     * deliver pending notifications.
     */
    public void refresh() {
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, () -> new ArrayList<>((List<E>) (List<?>) data.table(type)));
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        Runnable notice = onThisThread(() -> listener.onChange(this));
        listeners.add(realm -> notice.run());
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    /** The notice, run on the calling thread's looper: at once from there, else posted to it. */
    static Runnable onThisThread(Runnable notice) {
        // On a thread without a looper this stub falls back to the main looper; Realm throws
        // IllegalStateException instead when a listener is added on a thread without one.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        return () -> {
            if (Looper.myLooper() == looper) {
                notice.run();
            } else {
                new Handler(looper).post(notice);
            }
        };
    }

    public void beginTransaction() {
        // The flag belongs to the data shared by every instance of one path, so a second instance,
        // even on another thread, throws here; in Realm, only a nested begin on the same instance
        // throws, and another thread waits.
        if (data.inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        data.inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        data.inTransaction = false;
        data.version++;
        data.notifyListeners();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // This stub only ends the transaction, so objects written or deleted before the throw
            // stay in place; Realm cancels the transaction instead and discards all of its
            // changes.
            data.inTransaction = false;
            throw e;
        }
        commitTransaction();
    }

    public void insert(RealmModel object) {
        copyToRealm(object);
    }

    public void insertOrUpdate(RealmModel object) {
        copyToRealmOrUpdate(object);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return write(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return write(object, true);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        // This stub copies any object it is given, managed or not; Realm throws
        // IllegalArgumentException when the object is not a valid object managed by a Realm.
        return (E) copyOut(object, new IdentityHashMap<>());
    }

    public void delete(Class<? extends RealmModel> type) {
        remove(new ArrayList<>(data.table(type)));
    }

    public void deleteAll() {
        List<RealmModel> rows = new ArrayList<>();
        for (List<RealmModel> table : data.tables.values()) {
            rows.addAll(table);
        }
        remove(rows);
    }

    void checkInTransaction() {
        if (!data.inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    private <E extends RealmModel> E write(E object, boolean update) {
        checkInTransaction();
        E row = copyIn(object, update, new IdentityHashMap<>());
        data.version++;
        return row;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copyIn(E object, boolean update, Map<Object, Object> copied) {
        if (object instanceof RealmObject && ((RealmObject) object).realm != null
                && ((RealmObject) object).realm.data == data && ((RealmObject) object).isValid()) {
            return object;
        }
        if (copied.containsKey(object)) {
            return (E) copied.get(object);
        }
        List<RealmModel> table = data.table(object.getClass());
        Field key = primaryKey(object.getClass());
        E row = null;
        if (key != null) {
            Object id = get(key, object);
            for (RealmModel existing : table) {
                if (Objects.equals(get(key, existing), id)) {
                    row = (E) existing;
                }
            }
            if (row != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + id);
            }
        }
        boolean added = row == null;
        if (added) {
            row = (E) newInstance(object.getClass());
        }
        copied.put(object, row);
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                value = copyIn((RealmModel) value, update, copied);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                list.realm = this;
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmModel ? copyIn((RealmModel) element, update, copied) : element);
                }
                value = list;
            }
            set(field, row, value);
        }
        if (added) {
            table.add(row);
            if (row instanceof RealmObject) {
                ((RealmObject) row).realm = this;
            }
        }
        return row;
    }

    private Object copyOut(Object object, Map<Object, Object> copied) {
        if (object instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) object) {
                list.add(copyOut(element, copied));
            }
            return list;
        }
        if (!(object instanceof RealmModel)) {
            return object;
        }
        if (copied.containsKey(object)) {
            return copied.get(object);
        }
        Object copy = newInstance(object.getClass());
        copied.put(object, copy);
        for (Field field : fields(object.getClass())) {
            set(field, copy, copyOut(get(field, object), copied));
        }
        return copy;
    }

    void remove(List<? extends RealmModel> rows) {
        checkInTransaction();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(rows);
        for (List<RealmModel> table : data.tables.values()) {
            table.removeIf(gone::contains);
            for (RealmModel row : table) {
                for (Field field : fields(row.getClass())) {
                    Object value = get(field, row);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(gone::contains);
                    } else if (gone.contains(value)) {
                        set(field, row, null);
                    }
                }
            }
        }
        for (Object row : gone) {
            invalidate(row);
        }
        data.version++;
    }

    private static void invalidate(Object row) {
        if (row instanceof RealmObject) {
            ((RealmObject) row).deleted = true;
        }
    }

    private static final Map<Class<?>, List<Field>> fieldCache = new HashMap<>();

    static synchronized List<Field> fields(Class<?> type) {
        List<Field> result = fieldCache.get(type);
        if (result == null) {
            result = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                            && !field.isAnnotationPresent(Ignore.class) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        result.add(field);
                    }
                }
            }
            fieldCache.put(type, result);
        }
        return result;
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            if (value != null || !field.getType().isPrimitive()) {
                field.set(object, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("A Realm class needs a constructor without arguments: " + type, e);
        }
    }

    static void post(Runnable runnable) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(runnable);
    }

    static final class Data {
        final byte[] key;
        final long schemaVersion;
        final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
        final List<Realm> instances = new ArrayList<>();
        final List<Runnable> observers = new ArrayList<>();
        boolean inTransaction;
        long version;
        private boolean notifying;
        private boolean notifyAgain;

        Data(RealmConfiguration configuration) {
            key = configuration.getEncryptionKey();
            schemaVersion = configuration.getSchemaVersion();
        }

        List<RealmModel> table(Class<?> type) {
            return tables.computeIfAbsent(type, t -> new ArrayList<>());
        }

        void notifyListeners() {
            if (notifying) {
                notifyAgain = true;
                return;
            }
            notifying = true;
            try {
                do {
                    notifyAgain = false;
                    for (Realm realm : new ArrayList<>(instances)) {
                        for (RealmChangeListener<Realm> listener : new ArrayList<>(realm.listeners)) {
                            listener.onChange(realm);
                        }
                    }
                    for (Runnable observer : new ArrayList<>(observers)) {
                        observer.run();
                    }
                } while (notifyAgain);
            } finally {
                notifying = false;
            }
        }
    }
}
