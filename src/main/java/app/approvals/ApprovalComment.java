package app.approvals;

import java.util.Date;

/**
 * Read-only comment entry; all fields are filled from outside and may be null.
 */
public final class ApprovalComment {

    private Date date;
    private String text;
    private String user;

    /**
     * @return The user
     */
    public final String getUser() {
        return user;
    }

    /**
     * @return The date
     */
    public final Date getDate() {
        return date;
    }

    /**
     * @return The text
     */
    public final String getText() {
        return text;
    }
}
