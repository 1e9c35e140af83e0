/*
 * A scheduled session stored in Realm under a unique id, with a status, start, end and cutoff
 * dates, a capacity and an enrolment status, all read-only from code.
 */
package com.obvotec.agylia.agylia.Data.Catalogue;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Session extends RealmObject {
    @PrimaryKey
    private String id;
    private String status;
    private Date startDate;
    private Date endDate;
    private Date cutoffDate;
    private int capacity;
    private String enrolStatus;

    /**
     * The status texts a session's status can be compared with. A comparison must match the exact
     * capitalised text, so "open" in lower case matches none of them.
     */
    public static final class statuses {
        public static final String upcoming = "Upcoming";
        public static final String open = "Open";
        public static final String cancelled = "Cancelled";
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getCutoffDate() {
        return cutoffDate;
    }

    public int getCapacity() {
        return capacity;
    }

    public String getEnrolStatus() {
        return enrolStatus;
    }
}
