/*
 * Stand-in for the Auth0.Android SDK (com.auth0.android:auth0 2.x): only the members the app calls.
 * The tenant's endpoints (/oauth/token, /userinfo) are answered by the server stand-in, which the
 * scope's SSO tenant names (a domain with its scheme is used as it is, as the SDK does).
 */
package com.auth0.android;

public class Auth0 {

    private final String clientId;
    private final String domain;

    public Auth0(String clientId, String domain) {
        this.clientId = clientId;
        this.domain = domain;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDomain() {
        return domain;
    }

    /** The tenant's base URL, without a trailing slash. */
    public String getDomainUrl() {
        String url = domain.startsWith("http://") || domain.startsWith("https://") ? domain : "https://" + domain;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
