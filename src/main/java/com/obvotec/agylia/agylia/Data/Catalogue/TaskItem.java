/*
 * A task together with its comments, attachments and submitted evidence, all Serializable, so the
 * whole tree serializes as one object. The evidence holds its own attachments and a submission
 * text whose history is a list of Revision texts. Task holds the completion state, which its three
 * methods change in memory only.
 */
package com.obvotec.agylia.agylia.Data.Catalogue;

import com.obvotec.agylia.agylia.Data.Attachment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskItem implements Serializable {
    private Task task;
    private ArrayList<TaskComment> comments = new ArrayList<>();
    private List<Attachment> attachments = new ArrayList<>();
    private Evidence evidence;

    public Task getTask() {
        return task;
    }

    public ArrayList<TaskComment> getComments() {
        return comments;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public Evidence getEvidence() {
        return evidence;
    }

    public static class Task implements Serializable {
        private String id;
        private String long_description;
        private String completionState;

        public String getId() {
            return id;
        }

        public String getLong_description() {
            return long_description;
        }

        public String getCompletionState() {
            return completionState;
        }

        /**
         * Sets the state to "In progress" locally; nothing here sends or stores the change.
         */
        public void save() {
            completionState = "In progress";
        }

        /**
         * Sets "Pending Approval" locally. cancel sets "In progress", the same value as save, so
         * after a cancel the state no longer shows whether a submission was made.
         */
        public void submit() {
            completionState = "Pending Approval";
        }

        public void cancel() {
            completionState = "In progress";
        }
    }

    public static class Evidence implements Serializable {
        private List<Attachment> attachments = new ArrayList<>();
        private SubmissionText submissionText;

        public List<Attachment> getAttachments() {
            return attachments;
        }

        public SubmissionText getSubmissionText() {
            return submissionText;
        }
    }

    public static class SubmissionText implements Serializable {
        private String text;
        private List<Revision> history = new ArrayList<>();

        public String getText() {
            return text;
        }

        public List<Revision> getHistory() {
            return history;
        }
    }

    public static class Revision implements Serializable {
        private String text;

        public String getText() {
            return text;
        }
    }
}
