// Stand-in for Realm Java (native, no JVM build): called after a write transaction commits.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
