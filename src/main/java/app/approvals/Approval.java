package app.approvals;

import java.io.Serializable;
import java.util.Date;

/**
 * Plain data holder with no setters except status, so every other field is filled from outside,
 * presumably by deserialization. Serializable lets it be passed whole to openApproval and
 * openApprovalDetails.
 */
public final class Approval implements Serializable {

    private String id;
    private String category;
    private String note;
    private String status;
    private Date date;
    private String comments;
    private String type;
    private String title;
    private String user;

    /**
     * @return The comments
     */
    public final String getComments() {
        return comments;
    }

    /**
     * @return The type
     */
    public final String getType() {
        return type;
    }

    /**
     * @return The date
     */
    public final Date getDate() {
        return date;
    }

    /**
     * @return The category
     */
    public final String getCategory() {
        return category;
    }

    /**
     * @return The id
     */
    public final String getId() {
        return id;
    }

    /**
     * @return The status
     */
    public final String getStatus() {
        return status;
    }

    /**
     * Status drives both the click behaviour and the title icon in ApprovalsAdapter; the values it
     * checks are "Pending", "Approved" and "Rejected".
     */
    public final void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return The title
     */
    public final String getTitle() {
        return title;
    }

    /**
     * @return The note
     */
    public final String getNote() {
        return note;
    }

    /**
     * @return The user
     */
    public final String getUser() {
        return user;
    }
}
