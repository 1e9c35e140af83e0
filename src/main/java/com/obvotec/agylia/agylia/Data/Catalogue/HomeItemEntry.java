/*
 * One entry of a home item: a reference, display texts, an image URL, an action string, a
 * modification date and a priority, the last two being the fields SortOption can sort by. Only the
 * title and detail can be changed after construction.
 */
package com.obvotec.agylia.agylia.Data.Catalogue;

import java.util.Date;

import io.realm.RealmObject;

public class HomeItemEntry extends RealmObject {
    private String ref;
    private String title;
    private String detail;
    private String imageUrl;
    private String action;
    private Date modified;
    private int priority;

    /**
     * Realm builds stored instances through this public no-argument constructor.
     */
    public HomeItemEntry() {
    }

    /**
     * Fills the five text fields and leaves modified null and priority 0, so these entries sort as
     * unmodified and lowest priority.
     */
    HomeItemEntry(String ref, String title, String detail, String imageUrl, String action) {
        this.ref = ref;
        this.title = title;
        this.detail = detail;
        this.imageUrl = imageUrl;
        this.action = action;
    }

    public String getRef() {
        return ref;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAction() {
        return action;
    }

    public Date getModified() {
        return modified;
    }

    public int getPriority() {
        return priority;
    }
}
