/*
 * The user's catalogue as stored in Realm: a list of catalogue items and a list of categories,
 * both handed out live for in-place changes.
 */
package com.obvotec.agylia.agylia.Data.Catalogue;

import io.realm.RealmList;
import io.realm.RealmObject;

public class UserCatalogue extends RealmObject {
    private RealmList<CatalogueItem> items = new RealmList<>();
    private RealmList<Category> categories = new RealmList<>();

    public RealmList<CatalogueItem> getItems() {
        return items;
    }

    public RealmList<Category> getCategories() {
        return categories;
    }
}
