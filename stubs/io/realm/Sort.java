// Stand-in for Realm Java (native, no JVM build): sort order of a query.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
