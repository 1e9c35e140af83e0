/*
 * Request body for fetching one learner certificate: a user id and a ref under params. An empty id
 * gets the same "AppUser" default as the catalogue body.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import androidx.annotation.Keep;

@Keep
public final class GetCertBody {
    private Body params;

    public final Body getParams() {
        return this.params;
    }

    public final void setParams(Body params) {
        this.params = params;
    }

    public GetCertBody(String uid, String ref) {
        String effectiveUid = uid;
        // Only the uid gets a default; ref passes through unchanged, including empty or null. A
        // null uid throws here.
        if (uid.length() == 0) {
            effectiveUid = "AppUser";
        }

        this.params = new Body(effectiveUid, ref);
    }

    @Keep
    public final class Body {

        private String uid;
        private String ref;

        public final String getRef() {
            return this.ref;
        }

        public final String getUid() {
            return this.uid;
        }

        /**
         * These setters change the values after construction and skip the "AppUser" default.
         */
        public final void setRef(String ref) {
            this.ref = ref;
        }

        public final void setUid(String uid) {
            this.uid = uid;
        }

        public Body(String uid, String ref) {
            this.uid = uid;
            this.ref = ref;
        }
    }
}
