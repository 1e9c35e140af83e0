/*
 * Realm record of an item id, a download key and a version number. The item id is the primary key,
 * so the database keeps at most one record per item.
 */
package download;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DownloadRequest extends RealmObject {
    @PrimaryKey
    private String itemId;
    private String downloadKey;
    private int version;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getDownloadKey() {
        return downloadKey;
    }

    public void setDownloadKey(String downloadKey) {
        this.downloadKey = downloadKey;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
