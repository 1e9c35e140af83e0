// Stand-in for Realm Java (native, no JVM build): a results listener that also gets the change set.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
