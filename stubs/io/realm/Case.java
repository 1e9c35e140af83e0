// Stand-in for Realm Java (native, no JVM build): case handling of string conditions.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
