/*
 * Request body for a password reset, wrapping the user id under params.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import androidx.annotation.Keep;

@Keep
public final class ResetUserPasswordBody {

    private Body params;

    public final Body getParams() {
        return this.params;
    }

    public final void setParams(Body params) {
        this.params = params;
    }

    /**
     * There is no default for an empty id; the value is sent exactly as given.
     */
    public ResetUserPasswordBody(String uid) {
        this.params = new Body(uid);
    }

    @Keep
    public final class Body {
        private String uid;

        public final String getUid() {
            return this.uid;
        }

        public final void setUid(String uid) {
            this.uid = uid;
        }

        /**
         * The only constructor, so a Body always starts with the id the outer body was given.
         */
        public Body(String uid) {
            this.uid = uid;
        }
    }
}
