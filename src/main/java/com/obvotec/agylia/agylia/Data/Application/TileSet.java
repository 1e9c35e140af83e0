/*
 * A stored, ordered group of home tiles.
 */
package com.obvotec.agylia.agylia.Data.Application;

import io.realm.RealmList;
import io.realm.RealmObject;

public class TileSet extends RealmObject {
    private RealmList<HomeTile> tiles = new RealmList<>();

    public RealmList<HomeTile> getTiles() {
        return tiles;
    }

    /**
     * Returns the first action, in list order, that starts with "sso:" (case-sensitive), skipping
     * null tiles and null actions; returns null when none does.
     */
    public String findSSOTileAction() {
        for (HomeTile tile : tiles) {
            if (tile != null && tile.getAction() != null && tile.getAction().startsWith("sso:")) {
                return tile.getAction();
            }
        }
        return null;
    }
}
