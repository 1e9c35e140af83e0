/*
 * Stored home-screen configuration: the items and tile sets to show, plus switches for optional
 * sections. The lists start empty rather than null, so callers can iterate over them even on an
 * object that has not been filled.
 */
package com.obvotec.agylia.agylia.Data.Application;

import com.obvotec.agylia.agylia.Data.Catalogue.HomeItem;

import io.realm.RealmList;
import io.realm.RealmObject;

public class ApplicationConfig extends RealmObject {
    private RealmList<HomeItem> items = new RealmList<>();
    private RealmList<TileSet> tiles = new RealmList<>();
    private RealmList<ApplicationService> services = new RealmList<>();
    /**
     * The Boolean switches are null when unset, so callers must handle null; showApprovals is a
     * plain boolean and reads false when unset.
     */
    private Boolean showCPD;
    private Boolean showCerts;
    private boolean showApprovals;
    private Boolean showEmptyTiles;
    private String empty;

    public RealmList<HomeItem> getItems() {
        return items;
    }

    public RealmList<TileSet> getTiles() {
        return tiles;
    }

    public Boolean getShowCPD() {
        return showCPD;
    }

    public Boolean getShowCerts() {
        return showCerts;
    }

    public boolean getShowApprovals() {
        return showApprovals;
    }

    public Boolean getShowEmptyTiles() {
        return showEmptyTiles;
    }

    public String getEmpty() {
        return empty;
    }
}
