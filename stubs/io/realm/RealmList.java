// Stand-in for Realm Java (native, no JVM build): a list field of a Realm object; a stored object's
// lists hold stored objects and can be queried.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    transient Realm realm;

    public RealmList() {
    }

    public RealmQuery<E> where() {
        // Also works unmanaged; real RealmList.where() throws UnsupportedOperationException there.
        return new RealmQuery<>(realm, () -> new ArrayList<>(this));
    }
}
