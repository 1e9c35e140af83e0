/*
 * Realm row for one xAPI activity state document, which StateCacheService saves and reads by
 * activity id, state id and registration.
 */
package app.model;

import io.realm.RealmObject;

public class ActivityState extends RealmObject {
    private String activityId;
    private String stateId;
    private String registration;
    private String contentType;
    private String content;

    /**
     * Realm needs this public no-argument constructor to build instances when it reads rows.
     */
    public ActivityState() {
    }

    public ActivityState(String activityId, String stateId, String registration, String contentType, String content) {
        this.activityId = activityId;
        this.stateId = stateId;
        this.registration = registration;
        this.contentType = contentType;
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }
}
