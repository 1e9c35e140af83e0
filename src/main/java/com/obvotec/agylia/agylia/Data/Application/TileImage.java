/*
 * A tile's stored image, named only by its source string.
 */
package com.obvotec.agylia.agylia.Data.Application;

import io.realm.RealmObject;

public class TileImage extends RealmObject {
    private String source;

    public String getSource() {
        return source;
    }
}
