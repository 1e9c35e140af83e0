/*
 * Stand-in for the Auth0.Android SDK's result callback (see com.auth0.android.Auth0).
 */
package com.auth0.android.callback;

public interface Callback<T, U> {

    void onSuccess(T result);

    void onFailure(U error);
}
