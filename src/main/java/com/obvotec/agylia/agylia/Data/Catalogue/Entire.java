/*
 * An item id stored in Realm with an order number and a list of prerequisite ids. The list starts
 * empty rather than null when the object is built in code, and callers change it in place.
 */
package com.obvotec.agylia.agylia.Data.Catalogue;

import io.realm.RealmList;
import io.realm.RealmObject;

public class Entire extends RealmObject {
    private String itemId;
    private int order;
    private RealmList<String> prerequisiteIds = new RealmList<>();

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getOrder() {
        return order;
    }

    public RealmList<String> getPrerequisiteIds() {
        return prerequisiteIds;
    }
}
