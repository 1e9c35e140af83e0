/*
 * A push notification stored in Realm: its numeric id, message, content reference, and creation
 * and update times as strings. Each instance gets its own random UUID as primary key, so storing
 * the same notification id twice makes two records rather than one.
 */
package notification;

import java.util.UUID;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class StoredNotification extends RealmObject {
    @PrimaryKey
    private String primaryKey = UUID.randomUUID().toString();
    private int id;
    private String message;
    private String contentRef;
    private String createdAt;
    private String updatedAt;
    private boolean read;

    public String getPrimaryKey() {
        return primaryKey;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getContentRef() {
        return contentRef;
    }

    public void setContentRef(String contentRef) {
        this.contentRef = contentRef;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
