/*
 * Request body for the attachments lookup, carrying one reference nested under a params object.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import androidx.annotation.Keep;

@Keep
public final class GetAttachmentsBody {

    private AttachmentsParams params;

    public final AttachmentsParams getParams() {
        return this.params;
    }

    public final void setParams(AttachmentsParams params) {
        this.params = params;
    }

    public GetAttachmentsBody(String ref) {
        this.params = new AttachmentsParams(ref);
    }

    /**
     * Has no accessors, so ref can only be set through the constructor.
     */
    public final class AttachmentsParams {

        private String ref;

        public AttachmentsParams(String ref) {
            this.ref = ref;
        }
    }
}
