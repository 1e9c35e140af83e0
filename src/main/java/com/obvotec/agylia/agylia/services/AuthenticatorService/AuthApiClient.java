package com.obvotec.agylia.agylia.services.AuthenticatorService;

import com.obvotec.agylia.agylia.AgyliaApplication;
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient;
import com.obvotec.agylia.agylia.services.PAPIEndpoint.GetUserInfoBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Checks a user's password and signs the user in, at the configuration's "papi" service with the
 * scope's API key.
 */
public final class AuthApiClient {
    private final AuthApi api;
    private final String token;

    public AuthApiClient(AgyliaApplication application) {
        // The base URL and API key are read once, here. A client made before the configuration or
        // scope changes keeps the old values.
        this.api = ApiClient.retrofit(ApiClient.papiUrl(application)).create(AuthApi.class);
        this.token = ApiClient.authorization(application.loadScope());
    }

    public void authenticate(AuthCallBody body, Callback<AuthResponse> callback) {
        // The Authorization header carries the scope's key, not a user token; the user's password
        // travels only in the body.
        api.authenticate(token, body).enqueue(callback);
    }

    /** The user's id, name and LRS settings, for a user whose password was accepted. */
    public void signInUser(String userName, Callback<SignInResponse> callback) {
        api.signIn(token, new GetUserInfoBody(userName)).enqueue(callback);
    }

    /**
     * The paths have no leading slash, so they resolve under the papi base URL, which ends in "/".
     */
    interface AuthApi {
        @POST("Authenticate")
        Call<AuthResponse> authenticate(@Header("Authorization") String token, @Body AuthCallBody body);

        @POST("SignIn")
        Call<SignInResponse> signIn(@Header("Authorization") String token, @Body GetUserInfoBody body);
    }
}
