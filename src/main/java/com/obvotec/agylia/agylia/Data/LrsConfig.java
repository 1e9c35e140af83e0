/*
 * A configuration stored in Realm with an endpoint, an actor and an auth string, each read-only
 * from code.
 */
package com.obvotec.agylia.agylia.Data;

import io.realm.RealmObject;

public class LrsConfig extends RealmObject {
    private String endpoint;
    private String actor;
    private String auth;

    public String getEndpoint() {
        return endpoint;
    }

    public String getActor() {
        return actor;
    }

    public String getAuth() {
        return auth;
    }
}
