/*
 * Request body for device registration, holding a platform, name, user id and token under params.
 * The constructor arguments map one to one onto the Body fields in the same order. Swapping two
 * String arguments therefore still compiles but sends the wrong values.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import androidx.annotation.Keep;

@Keep
public final class RegisterDeviceBody {
    private Body params;

    public final Body getParams() {
        return this.params;
    }

    public final void setParams(Body params) {
        this.params = params;
    }

    /**
     * No checks are made, so null or empty values pass straight through.
     */
    public RegisterDeviceBody(String platform, String name, String uid, String token) {
        this.params = new Body(platform, name, uid, token);
    }

    /**
     * The getters and setters let any field change after construction, before serialization.
     */
    @Keep
    public final class Body {
        private String platform;
        private String name;
        private String uid;
        private String token;

        public final String getName() {
            return this.name;
        }

        public final String getPlatform() {
            return this.platform;
        }

        public final String getToken() {
            return this.token;
        }

        public final String getUid() {
            return this.uid;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final void setPlatform(String platform) {
            this.platform = platform;
        }

        public final void setToken(String token) {
            this.token = token;
        }

        public final void setUid(String uid) {
            this.uid = uid;
        }

        public Body(String platform, String name, String uid,String token) {
            this.platform = platform;
            this.name = name;
            this.uid = uid;
            this.token = token;
        }
    }
}
