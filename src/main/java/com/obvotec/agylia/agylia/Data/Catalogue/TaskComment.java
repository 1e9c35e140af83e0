/*
 * A comment on a task with the commenter's id, name and mail and a timestamp. It is a plain
 * Serializable bean rather than a Realm object, so it serializes along with the TaskItem that
 * lists it.
 */
package com.obvotec.agylia.agylia.Data.Catalogue;

import java.io.Serializable;

public class TaskComment implements Serializable {
    private String comment;
    private String commenterId;
    private String commenterName;
    private String mail;
    /**
     * Held as text; nothing here parses it, so sorting these strings orders them as text rather
     * than as times.
     */
    private String timestamp;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCommenterId() {
        return commenterId;
    }

    public void setCommenterId(String commenterId) {
        this.commenterId = commenterId;
    }

    public String getCommenterName() {
        return commenterName;
    }

    public void setCommenterName(String commenterName) {
        this.commenterName = commenterName;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
