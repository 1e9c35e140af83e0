/*
 * Handles the reply to a catalogue item launch-URL request by giving the original item and the
 * response body to the CloudContentCallback. Failures and non-2xx replies are only logged, under
 * the same event names the other launch callbacks use. The log line therefore does not show which
 * kind of request failed.
 */
package com.obvotec.agylia.agylia.services.CloudContent;

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;

import app.download.AppLogger;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ItemLaunchCallback implements Callback<ContentRequestResponse> {
   final CloudContentCallback callback;
   /**
    * Kept from the request so the reply is matched to the item that asked for it.
    */
   final CatalogueItem item;

    ItemLaunchCallback(
          CloudContentCallback callback,
          CatalogueItem item) {
          this.callback = callback;
          this.item = item;
       }

    @Override
    public void onFailure(Call<ContentRequestResponse> call, Throwable t) {
        AppLogger.Companion.getInstance().logEvent("CloudContentService", "GetDownloadUrl unSuccessful", String.valueOf(t.getMessage()));
    }

    @Override
    public void onResponse(Call<ContentRequestResponse> call, Response<ContentRequestResponse> response) {
        if(response.isSuccessful()){
            // With a null callback, a successful reply is discarded without being read.
            if(this.callback != null) {
                ContentRequestResponse responseBody = response.body();
                Intrinsics.checkNotNull(responseBody);
                this.callback.onItemLaunchUrl(this.item, responseBody);
            }
        }else{
            AppLogger.Companion.getInstance().logEvent("CloudContentService", "GetDownloadUrl unSuccessful", response.message());
        }
    }
}
