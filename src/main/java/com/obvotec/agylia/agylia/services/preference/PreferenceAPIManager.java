/*
 * Works with the preferences endpoints of the papi service. The no-argument constructor takes the
 * application singleton, so AgyliaApplication must exist before one is built; the Retrofit
 * interface and Authorization header are made once. getPreference reads one key, listPreferences
 * lists the user's keys with their last-set times, and setPreference overwrites one key with PUT.
 * Each call is enqueued, and its callback runs on the main thread.
 */
package com.obvotec.agylia.agylia.services.preference;

import com.obvotec.agylia.agylia.AgyliaApplication;
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Reads and writes the user's preference lists (likes, bookmarks) at the configuration's "papi"
 * service, with the scope's API key.
 */
public final class PreferenceAPIManager {
    private final PreferenceApi api;
    private final String token;

    public PreferenceAPIManager() {
        AgyliaApplication application = AgyliaApplication.Companion.getInstance();
        this.api = ApiClient.retrofit(ApiClient.papiUrl(application)).create(PreferenceApi.class);
        this.token = ApiClient.authorization(application.loadScope());
    }

    /**
     * uid and key fill the path segments of preferences/{uid}/{key}. Retrofit URL-encodes path
     * values by default, so a key containing a slash stays one segment.
     */
    public void getPreference(String uid, String key, Callback<PreferenceResponse> callback) {
        api.getPreference(token, uid, key).enqueue(callback);
    }

    public void listPreferences(String uid, Callback<ArrayList<ListPreferenceResponse>> callback) {
        // The list gives each key's type and timestamp, not its content; read the content of a key
        // with getPreference.
        api.listPreferences(token, uid).enqueue(callback);
    }

    /** The content is the Base64 of the JSON list of item ids. */
    public void setPreference(String uid, String key, String content, Callback<Void> callback) {
        // Wrapping the content in PreferenceResponse sends the body {"content": ...}, the same
        // shape getPreference reads back. PUT replaces the whole stored value, so adding one id
        // means sending the full encoded list.
        api.setPreference(token, uid, key, new PreferenceResponse(content)).enqueue(callback);
    }

    interface PreferenceApi {
        @GET("preferences/{uid}/{key}")
        Call<PreferenceResponse> getPreference(@Header("Authorization") String token, @Path("uid") String uid, @Path("key") String key);

        @GET("preferences/{uid}")
        Call<ArrayList<ListPreferenceResponse>> listPreferences(@Header("Authorization") String token, @Path("uid") String uid);

        @PUT("preferences/{uid}/{key}")
        Call<Void> setPreference(@Header("Authorization") String token, @Path("uid") String uid, @Path("key") String key, @Body PreferenceResponse body);
    }
}
