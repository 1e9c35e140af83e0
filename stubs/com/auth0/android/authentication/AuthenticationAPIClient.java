/*
 * Stand-in for the Auth0.Android SDK's authentication client (see com.auth0.android.Auth0):
 * userInfo asks the tenant's /userinfo endpoint for the claims of an access token.
 */
package com.auth0.android.authentication;

import com.auth0.android.Auth0;
import com.auth0.android.request.Request;
import com.auth0.android.result.UserProfile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AuthenticationAPIClient {

    private final Auth0 account;

    public AuthenticationAPIClient(Auth0 account) {
        this.account = account;
    }

    public Request<UserProfile, AuthenticationException> userInfo(String accessToken) {
        return new Request<>(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(account.getDomainUrl() + "/userinfo").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            String body = read(connection);
            Map<String, Object> claims = new Gson().fromJson(body, new TypeToken<Map<String, Object>>() { }.getType());
            return new UserProfile(claims);
        });
    }

    /** The body of a 2xx answer; any other answer becomes an AuthenticationException. */
    public static String read(HttpURLConnection connection) throws IOException {
        // read has no counterpart in the SDK's public client; in this stub WebAuthProvider's token
        // call uses it too.
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        String body = out.toString(StandardCharsets.UTF_8.name());
        if (status / 100 != 2) {
            throw new AuthenticationException("Request to " + connection.getURL() + " failed with " + status + ": " + body, status, null);
        }
        return body;
    }
}
