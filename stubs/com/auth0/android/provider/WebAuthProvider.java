/*
 * Stand-in for the Auth0.Android SDK's web sign-in (see com.auth0.android.Auth0). The SDK opens
 * the tenant's login page in a browser; with no browser here, the tenant (the server stand-in)
 * signs in the account it holds for the connection: start() asks its /authorize endpoint for a
 * token (implicit grant) and reads the access token from the fragment of the redirect it answers.
 */
package com.auth0.android.provider;

import android.content.Context;
import android.net.Uri;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.request.Request;
import com.auth0.android.result.Credentials;

import java.net.HttpURLConnection;
import java.net.URL;

public final class WebAuthProvider {

    private WebAuthProvider() {
    }

    public static Builder login(Auth0 account) {
        return new Builder(account);
    }

    public static final class Builder {
        private final Auth0 account;
        private String connection;
        private String scope = "openid profile email";

        Builder(Auth0 account) {
            this.account = account;
        }

        public Builder withConnection(String connection) {
            this.connection = connection;
            return this;
        }

        public Builder withScope(String scope) {
            this.scope = scope;
            return this;
        }

        public void start(Context context, Callback<Credentials, AuthenticationException> callback) {
            Uri.Builder authorize = Uri.parse(account.getDomainUrl() + "/authorize").buildUpon()
                    .appendQueryParameter("response_type", "token")
                    .appendQueryParameter("client_id", account.getClientId())
                    .appendQueryParameter("scope", scope)
                    .appendQueryParameter("redirect_uri", "https://" + account.getDomain() + "/android/" + context.getPackageName() + "/callback");
            if (connection != null) {
                authorize.appendQueryParameter("connection", connection);
            }
            String url = authorize.build().toString();
            new Request<Credentials, AuthenticationException>(() -> {
                HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                http.setInstanceFollowRedirects(false);
                int status = http.getResponseCode();
                String location = http.getHeaderField("Location");
                Uri redirect = location == null ? null : Uri.parse(location);
                String fragment = redirect == null ? null : redirect.getEncodedFragment();
                String token = fragment == null ? null : Uri.parse("?" + fragment).getQueryParameter("access_token");
                if (token == null) {
                    throw new AuthenticationException("The tenant gave no access token (status " + status + ", " + location + ")", status, null);
                }
                return new Credentials(token, "Bearer");
            }).start(callback);
        }
    }
}
