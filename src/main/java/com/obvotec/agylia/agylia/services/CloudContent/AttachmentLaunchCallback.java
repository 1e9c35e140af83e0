/*
 * Receives the reply to an attachment launch-URL request and passes the attachment, its file name,
 * the launch URL, the host and the whole response body to a CloudContentCallback. The name and
 * host arrive in Ref holders that the caller fills before the request is sent. They are read only
 * when the reply arrives.
 */
package com.obvotec.agylia.agylia.services.CloudContent;

import com.obvotec.agylia.agylia.Data.Attachment;

import app.download.AppLogger;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class AttachmentLaunchCallback implements Callback<ContentRequestResponse> {
    final CloudContentCallback callback;
    final Attachment attachment;
    /**
     * Both holders are read at response time, so the callback sees whatever element holds when the
     * reply comes back.
     */
    final Ref.ObjectRef<String> nameRef;
    final Ref.ObjectRef<String> hostRef;

    AttachmentLaunchCallback(
      CloudContentCallback callback,
      Attachment attachment,
      Ref.ObjectRef<String> nameRef,
      Ref.ObjectRef<String> hostRef) {
      this.callback = callback;
      this.attachment = attachment;
      this.nameRef = nameRef;
      this.hostRef = hostRef;
   }

    @Override
    public void onFailure(Call<ContentRequestResponse> call, Throwable t) {
        // On a network or conversion failure this only logs the message; the callback is not
        // invoked on this path.
        AppLogger.Companion.getInstance().logEvent("CloudContentService", "GetDownloadUrl unSuccessful", String.valueOf(t.getMessage()));
    }

    @Override
    public void onResponse(Call<ContentRequestResponse> call, Response<ContentRequestResponse> response) {
        if(response.isSuccessful()){
            if(this.callback != null) {
                String name = this.nameRef.element;
                ContentRequestResponse urlBody = response.body();
                // A 2xx reply with no body throws here, before the callback runs.
                Intrinsics.checkNotNull(urlBody);
                String launchUrl = urlBody.getLaunchUrl();
                String host = this.hostRef.element;
                this.callback.onAttachmentLaunchUrl(this.attachment, name, launchUrl, host, urlBody);
            }
        }else{
            AppLogger.Companion.getInstance().logEvent("CloudContentService", "GetDownloadUrl unSuccessful", response.message());
        }
    }
}
