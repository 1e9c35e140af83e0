/*
 * Built once per content service. The constructor fixes the base URL from address and port and the
 * Authorization header from the scope. requestContent then posts a CloudContentRequest to
 * RequestContent, and ApiClient.retrofit makes the answer's callback run on the main thread.
 */
package com.obvotec.agylia.agylia.services.CloudContent;

import com.obvotec.agylia.agylia.Data.Application.ApplicationScope;
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** Asks the content service at the given address and port for signed launch URLs, with the scope's API key. */
public final class CloudContentClient {
    private final ContentApi api;
    private final String token;

    public CloudContentClient(String address, String port, ApplicationScope scope) {
        this.api = ApiClient.retrofit(ApiClient.baseUrl(address, port)).create(ContentApi.class);
        this.token = ApiClient.authorization(scope);
    }

    public void requestContent(CloudContentRequest request, Callback<ContentRequestResponse> callback) {
        api.requestContent(token, request).enqueue(callback);
    }

    interface ContentApi {
        @POST("RequestContent")
        Call<ContentRequestResponse> requestContent(@Header("Authorization") String token, @Body CloudContentRequest body);
    }
}
