/*
 * A home screen section stored in Realm, made of title, source, style, path and filter strings
 * plus its entries and the sort options for its "See all" list. Both lists start empty rather than
 * null when built in code, and the getters hand out the live lists, so changes to them affect this
 * object directly.
 */
package com.obvotec.agylia.agylia.Data.Catalogue;

import io.realm.RealmList;
import io.realm.RealmObject;

public class HomeItem extends RealmObject {
    private String title;
    private String source;
    private String style;
    private String path;
    private String filter;
    private RealmList<HomeItemEntry> entries = new RealmList<>();
    private RealmList<SortOption> sortOptions = new RealmList<>();

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getStyle() {
        return style;
    }

    public String getPath() {
        return path;
    }

    public String getFilter() {
        return filter;
    }

    public RealmList<HomeItemEntry> getEntries() {
        return entries;
    }

    public RealmList<SortOption> getSortOptions() {
        return sortOptions;
    }
}
