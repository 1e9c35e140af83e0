/*
 * Answer of AuthApiClient.signInUser: the user's id, name, single-sign-on flag and LRS settings.
 * As a RealmObject it can also be stored in the local Realm database. Only the name and the flag
 * have setters.
 */
package com.obvotec.agylia.agylia.services.AuthenticatorService;

import com.obvotec.agylia.agylia.Data.LrsConfig;

import io.realm.RealmObject;

public class SignInResponse extends RealmObject {
    private String userId;
    private String userName;
    private boolean sso;
    private LrsConfig lrsConfig;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isSSO() {
        return sso;
    }

    public void setSSO(boolean sso) {
        this.sso = sso;
    }

    public LrsConfig getLrsConfig() {
        return lrsConfig;
    }
}
