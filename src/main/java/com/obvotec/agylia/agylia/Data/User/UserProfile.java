/*
 * A user's profile stored in Realm with a username, names, email and a reference, plus a map of
 * further fields by key. The map is marked @Ignore, so Realm does not save its contents with the
 * object.
 */
package com.obvotec.agylia.agylia.Data.User;

import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

public class UserProfile extends RealmObject implements Serializable {
    private String username;
    private String forname;
    private String surname;
    private String name;
    private String email;
    private String ref;
    @Ignore
    private Map<String, Object> profile = new HashMap<>();

    public String getUsername() {
        return username;
    }

    public String getForname() {
        return forname;
    }

    public String getSurname() {
        return surname;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getRef() {
        return ref;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }

    /**
     * Returns false at the first field that is not hidden and whose map value is missing or has
     * empty text; hidden fields never fail, and an empty field list gives true. A visible field
     * whose key maps to "" makes the profile invalid.
     */
    public boolean checkuserIsValid(List<ProfileField> fields) {
        for (ProfileField field : fields) {
            Object value = profile.get(field.getKey());
            if (!field.isHidden() && (value == null || value.toString().isEmpty())) {
                return false;
            }
        }
        return true;
    }
}
