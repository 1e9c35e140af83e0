/*
 * A Realm object that holds a user's profile as a list of key and value entries.
 */
package profile;

import io.realm.RealmList;
import io.realm.RealmObject;

public class ProfileMap extends RealmObject {
    private RealmList<UserProfileEntry> entries = new RealmList<>();

    public RealmList<UserProfileEntry> getEntries() {
        return entries;
    }
}
