/*
 * Handles the reply to a launch-URL request made by name. It returns the name, the launch URL
 * taken from the body, and the body itself to the CloudContentCallback. The name travels in a Ref
 * holder set before the request. Failures and non-2xx replies are logged and never reach the
 * callback.
 */
package com.obvotec.agylia.agylia.services.CloudContent;

import app.download.AppLogger;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class NameLaunchCallback implements Callback<ContentRequestResponse> {
    final CloudContentCallback callback;
    final Ref.ObjectRef<String> nameRef;

    NameLaunchCallback(
          CloudContentCallback callback, Ref.ObjectRef<String> nameRef) {
          this.callback = callback;
          this.nameRef = nameRef;
       }

    @Override
    public void onFailure(Call<ContentRequestResponse> call, Throwable t) {
        AppLogger.Companion.getInstance().logEvent("CloudContentService", "GetDownloadUrl unSuccessful", String.valueOf(t.getMessage()));
    }

    @Override
    public void onResponse(Call<ContentRequestResponse> call, Response<ContentRequestResponse> response) {
        if(response.isSuccessful()){
            if(this.callback != null) {
                String name = this.nameRef.element;
                ContentRequestResponse urlBody = response.body();
                // A 2xx reply with no body throws here instead of reaching the callback.
                Intrinsics.checkNotNull(urlBody);
                String launchUrl = urlBody.getLaunchUrl();
                this.callback.onNameLaunchUrl(name, launchUrl, urlBody);
            }
        }else{
            AppLogger.Companion.getInstance().logEvent("CloudContentService", "GetDownloadUrl unSuccessful", response.message());
        }
    }
}
