/*
 * Static holder for one comments list and one comments adapter. The list starts empty, and the
 * adapter stays null until setAdapter runs.
 */
package app.approvals;

import java.util.ArrayList;

public final class CommentsHolder {
    private static ArrayList<ApprovalComment> comments = new ArrayList<>();
    private static CommentsAdapter adapter;

    public static final CommentsAdapter getAdapter() {
        return adapter;
    }

    public static final ArrayList<ApprovalComment> getComments() {
        return comments;
    }

    public static final void setAdapter(CommentsAdapter adapter) {
        CommentsHolder.adapter = adapter;
    }
}
