/*
 * Stand-in for the Auth0.Android SDK's credentials (see com.auth0.android.Auth0).
 */
package com.auth0.android.result;

/**
 * Unlike the SDK's credentials, these hold only an access token and its type: no ID token, refresh
 * token, scope or expiry.
 */
public class Credentials {

    private final String accessToken;
    private final String type;

    public Credentials(String accessToken, String type) {
        this.accessToken = accessToken;
        this.type = type;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getType() {
        return type;
    }
}
