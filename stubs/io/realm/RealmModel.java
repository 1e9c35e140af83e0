// Stand-in for Realm Java (native, no JVM build): the mark of a class Realm stores.
package io.realm;

public interface RealmModel {
}
