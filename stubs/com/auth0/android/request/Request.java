/*
 * Stand-in for the Auth0.Android SDK's request (see com.auth0.android.Auth0): start() runs the call
 * on a background thread and hands its result to the callback on the main thread, as the SDK does.
 */
package com.auth0.android.request;

import android.os.Handler;
import android.os.Looper;

import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;

import java.util.concurrent.Callable;

public class Request<T, U extends AuthenticationException> {

    private final Callable<T> call;

    public Request(Callable<T> call) {
        this.call = call;
    }

    @SuppressWarnings("unchecked")
    public void start(Callback<T, U> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                T result = call.call();
                main.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                U error = (U) (e instanceof AuthenticationException ? e
                        : new AuthenticationException(e.toString(), 0, e));
                main.post(() -> callback.onFailure(error));
            }
        }, "auth0-request").start();
    }
}
