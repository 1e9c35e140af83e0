package com.obvotec.agylia.agylia.HomeActivity.HomeFragment;

import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry;
import com.obvotec.agylia.agylia.Data.Catalogue.SortOption;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the home list: a titled, styled run of entries built from a config home item, with
 * the sort options its "See all" list applies.
 */
public final class HomeItemRow {
    private String title;
    private String style;
    /**
     * Both lists are final and start empty. Callers fill them through the getters, which return
     * these same lists, not copies.
     */
    private final ArrayList<HomeItemEntry> entries = new ArrayList<>();
    private final List<SortOption> sortOptions = new ArrayList<>();

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getStyle() { return style; }

    public void setStyle(String style) { this.style = style; }

    public ArrayList<HomeItemEntry> getEntries() { return entries; }

    public List<SortOption> getSortOptions() { return sortOptions; }
}
