/*
 * Stand-in for the Auth0.Android SDK's web sign-in (see com.auth0.android.Auth0). The SDK shows
 * the tenant's hosted login page in a browser; with no browser here, a plain dialog stands in for
 * that page: it asks for the user name and password, and the tenant (the server stand-in) checks
 * them at its /oauth/token endpoint (password grant) and answers the access token.
 */
package com.auth0.android.provider;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.request.Request;
import com.auth0.android.result.Credentials;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
            EditText userName = new EditText(context);
            userName.setHint("User name");
            EditText password = new EditText(context);
            password.setHint("Password");
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            LinearLayout form = new LinearLayout(context);
            form.setOrientation(LinearLayout.VERTICAL);
            form.addView(userName);
            form.addView(password);
            // Cancelling fails with a0.authentication_canceled only as the exception's message;
            // the SDK puts that string in the error's code, read through getCode, which this
            // stub's exception lacks.
            new AlertDialog.Builder(context)
                    .setTitle("Sign in")
                    .setView(form)
                    .setPositiveButton("Sign in", (dialog, which) ->
                            token(userName.getText().toString(), password.getText().toString()).start(callback))
                    .setNegativeButton("Cancel", (dialog, which) ->
                            callback.onFailure(new AuthenticationException("a0.authentication_canceled", 0, null)))
                    .setCancelable(false)
                    .show();
        }

        private Request<Credentials, AuthenticationException> token(String userName, String password) {
            JsonObject body = new JsonObject();
            body.addProperty("grant_type", "password");
            body.addProperty("client_id", account.getClientId());
            body.addProperty("username", userName);
            body.addProperty("password", password);
            body.addProperty("scope", scope);
            if (connection != null) {
                body.addProperty("connection", connection);
            }
            return new Request<>(() -> {
                HttpURLConnection http = (HttpURLConnection) new URL(account.getDomainUrl() + "/oauth/token").openConnection();
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                JsonObject answer = new Gson().fromJson(AuthenticationAPIClient.read(http), JsonObject.class);
                return new Credentials(answer.get("access_token").getAsString(), answer.get("token_type").getAsString());
            });
        }
    }
}
