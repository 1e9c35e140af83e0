/*
 * A catalogue category stored in Realm under a unique id, with a name, a show-in-catalogue flag
 * and an index; only the id and name have accessors.
 */
package com.obvotec.agylia.agylia.Data.Catalogue;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Category extends RealmObject {
    @PrimaryKey
    private String id;
    private String name;
    private boolean showInCatalogue;
    private int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
