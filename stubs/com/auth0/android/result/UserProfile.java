/*
 * Stand-in for the Auth0.Android SDK's user profile (see com.auth0.android.Auth0): the OpenID
 * user info claims; the claims without a member of their own are in getExtraInfo().
 */
package com.auth0.android.result;

import java.util.Map;

public class UserProfile {

    private final Map<String, Object> claims;

    public UserProfile(Map<String, Object> claims) {
        this.claims = claims;
    }

    public String getName() {
        return (String) claims.get("name");
    }

    public String getNickname() {
        return (String) claims.get("nickname");
    }

    public String getEmail() {
        return (String) claims.get("email");
    }

    public String getFamilyName() {
        return (String) claims.get("family_name");
    }

    public String getGivenName() {
        return (String) claims.get("given_name");
    }

    public Map<String, Object> getExtraInfo() {
        Map<String, Object> extra = new java.util.HashMap<>(claims);
        for (String key : new String[]{"name", "nickname", "email", "family_name", "given_name"}) {
            extra.remove(key);
        }
        return extra;
    }
}
