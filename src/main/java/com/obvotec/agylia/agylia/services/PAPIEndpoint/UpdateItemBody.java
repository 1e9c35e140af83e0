/*
 * Request body for an item status update: a user id, an item id and a new status under params.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint;

import androidx.annotation.Keep;

@Keep
public final class UpdateItemBody {
    private ItemUpdateParams params;

    public final ItemUpdateParams getParams() {
        return this.params;
    }

    public final void setParams(ItemUpdateParams params) {
        this.params = params;
    }

    /**
     * The item id is stored in the field named ref, not in a field named itemId.
     */
    public UpdateItemBody(String uid, String itemId, String status) {
        this.params = new ItemUpdateParams(uid, itemId, status);
    }

    /**
     * Has no accessors, so all three values are fixed once the constructor runs.
     */
    public final class ItemUpdateParams {

        private String uid;
        private String ref;
        private String status;

        public ItemUpdateParams(String uid, String ref, String status) {
            this.uid = uid;
            this.ref = ref;
            this.status = status;
        }
    }
}
