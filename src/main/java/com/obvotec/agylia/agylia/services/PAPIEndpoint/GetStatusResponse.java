/*
 * Reply of the status endpoint: a message and an integer status, filled from the keys "message"
 * and "status".
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import com.google.gson.annotations.SerializedName;

public final class GetStatusResponse {
   @SerializedName("message")
   private String message;
   @SerializedName("status")
   private int status;

   public final String getMessage() {
      return this.message;
   }

   public final int getStatus() {
      return this.status;
   }

    public GetStatusResponse(String message, int status) {
        this.message = message;
        this.status = status;
    }
}
