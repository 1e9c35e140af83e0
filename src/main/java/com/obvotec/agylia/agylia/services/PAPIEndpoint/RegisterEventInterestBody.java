/*
 * Holds event-interest parameters under the key "params". Equality, hash and the text form all
 * come from that one field.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class RegisterEventInterestBody {
    @SerializedName("params")
    private final RegisterEventInterestBodyParams params;

    public RegisterEventInterestBody(RegisterEventInterestBodyParams params) {
        this.params = params;
    }

    public String toString() {
        return "RegisterEventInterestBody(params=" + this.params + ")";
    }

    public int hashCode() {
        // Null params hash to 0, so two bodies with null params are equal and hash alike.
        return this.params == null ? 0 : this.params.hashCode();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RegisterEventInterestBody)) {
            return false;
        } else {
            RegisterEventInterestBody body = (RegisterEventInterestBody)other;
            // areEqual treats two nulls as equal and otherwise defers to params.equals.
            return Intrinsics.areEqual(this.params, body.params);
        }
    }
}
