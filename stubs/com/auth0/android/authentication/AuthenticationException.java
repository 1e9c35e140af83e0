/*
 * Stand-in for the Auth0.Android SDK's error of a failed tenant call (see com.auth0.android.Auth0).
 */
package com.auth0.android.authentication;

public class AuthenticationException extends RuntimeException {

    private final int statusCode;

    public AuthenticationException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /** The HTTP status of the tenant's answer, 0 when none came. */
    public int getStatusCode() {
        return statusCode;
    }
}
