/*
 * Stand-in for the Auth0.Android SDK (com.auth0.android:auth0 2.x): only the members the app calls.
 * The tenant's endpoints (/oauth/token, /userinfo) are answered by the server stand-in: when the
 * system property "auth0.standin.url" is set (to the server stand-in's base URL, by whatever
 * starts it), every tenant domain leads there; otherwise the domain itself is used, as the SDK does.
 */
package com.auth0.android;

public class Auth0 {

    /** The system property naming the address that answers for every Auth0 tenant. */
    public static final String STAND_IN_URL_PROPERTY = "auth0.standin.url";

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
        String url = System.getProperty(STAND_IN_URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            url = domain.startsWith("http://") || domain.startsWith("https://") ? domain : "https://" + domain;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
