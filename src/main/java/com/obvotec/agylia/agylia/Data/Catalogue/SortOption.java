package com.obvotec.agylia.agylia.Data.Catalogue;

import io.realm.RealmObject;

/** How a home item's "See all" list is sorted: by "modified" or "priority"; order "true" reverses. */
public class SortOption extends RealmObject {
    private String sortBy;
    /**
     * Kept as text, not a boolean: only "true" reverses the sort.
     */
    private String order;

    public String getSortBy() {
        return sortBy;
    }

    public String getOrder() {
        return order;
    }
}
