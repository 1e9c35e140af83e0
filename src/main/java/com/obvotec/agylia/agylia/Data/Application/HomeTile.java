/*
 * One stored tile of the home screen: its kind, its place, its texts, its image and an action
 * string. TileSet.findSSOTileAction picks out the tile whose action starts with "sso:".
 */
package com.obvotec.agylia.agylia.Data.Application;

import io.realm.RealmObject;

public class HomeTile extends RealmObject {
    private String type;
    private String area;
    private String title;
    private String detail;
    private TileImage image;
    private String action;

    public String getType() {
        return type;
    }

    public String getArea() {
        return area;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public TileImage getImage() {
        return image;
    }

    public String getAction() {
        return action;
    }
}
