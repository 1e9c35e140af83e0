// Stand-in for Realm Java (native, no JVM build): the change set type listeners name; this
// stand-in hands listeners null, as Realm does for the first delivery of an async query.
package io.realm;

/**
 * Empty; real change sets report insertion, deletion and change ranges.
 */
public interface OrderedCollectionChangeSet {
}
