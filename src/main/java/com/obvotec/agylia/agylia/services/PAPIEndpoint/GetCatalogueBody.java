/*
 * Request body for the catalogue and certificate-list calls. It wraps a user id in a params object
 * and replaces an empty id with "AppUser".
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import androidx.annotation.Keep;

@Keep
public final class GetCatalogueBody {
    private Body params;

    public final Body getParams() {
        return this.params;
    }

    public final void setParams(Body params) {
        this.params = params;
    }

    public GetCatalogueBody(String uid) {
        String effectiveUid = uid;
        // An empty uid becomes "AppUser". A null uid throws on length() instead of taking the
        // default.
        if (uid.length() == 0) {
            effectiveUid = "AppUser";
        }

        this.params = new Body(effectiveUid);
    }

    @Keep
    public final class Body {
        private String uid;

        public final String getUid() {
            return this.uid;
        }

        /**
         * The setter bypasses the "AppUser" default, so an empty id set this way is sent as is.
         */
        public final void setUid(String uid) {
            this.uid = uid;
        }

        public Body(String uid) {
            this.uid = uid;
        }
    }
}
