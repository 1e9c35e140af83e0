// Stand-in for Realm Java (native, no JVM build): the base of stored classes. An object becomes
// stored through its Realm's queries or copyToRealm; a deleted object is no longer valid.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public abstract class RealmObject implements RealmModel {
    transient Realm realm;
    transient boolean deleted;
    private transient List<RealmChangeListener<RealmModel>> listeners;
    private transient Runnable observer;

    public Realm getRealm() {
        return realm;
    }

    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalArgumentException("This object is not stored in a Realm");
        }
        List<RealmObject> rows = new ArrayList<>();
        rows.add(this);
        realm.remove(rows);
    }

    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (realm == null) {
            throw new IllegalArgumentException("Only objects stored in a Realm have listeners");
        }
        if (listeners == null) {
            listeners = new ArrayList<>();
            // Fires after each commit; real Realm fires only when this object changed.
            observer = Realm.onThisThread(() -> {
                for (RealmChangeListener<RealmModel> each : new ArrayList<>(listeners)) {
                    each.onChange(this);
                }
            });
            realm.data.observers.add(observer);
        }
        listeners.add((RealmChangeListener<RealmModel>) listener);
    }
}
