/*
 * Holds session-enrolment parameters under the key "params". Equals, hashCode and toString all
 * depend on that one field.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateSessionEnrolmentBody {
   @SerializedName("params")
   private final UpdateSessionEnrolmentParams params;

   public UpdateSessionEnrolmentBody(UpdateSessionEnrolmentParams params) {
      this.params = params;
   }

   public String toString() {
      return "UpdateSessionEnrolmentBody(params=" + this.params + ")";
   }

   public int hashCode() {
      // Null params hash to 0, which matches equals treating two null params as equal.
      return this.params != null ? this.params.hashCode() : 0;
   }

   public boolean equals(Object other) {
      // The same instance skips every check and falls through to the final true. Otherwise both
      // the type and the params must match.
      if (this != other) {
         if (!(other instanceof UpdateSessionEnrolmentBody)) {
            return false;
         }

         UpdateSessionEnrolmentBody body = (UpdateSessionEnrolmentBody)other;
         if (!Intrinsics.areEqual(this.params, body.params)) {
            return false;
         }
      }

      return true;
   }
}
