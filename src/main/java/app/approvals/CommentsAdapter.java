/*
 * Lists approval comments in a RecyclerView, with one row per comment showing the author, the text
 * and a UTC-formatted date. Each holder looks up its three text views once, and bind refills them
 * whenever a row is reused for another comment.
 */
package app.approvals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvotec.agylia.agylia.BaseActivity;
import com.obvotec.agylia.agylia.LayoutIds;
import com.obvotec.agylia.agylia.ResourceIds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

public final class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

    private BaseActivity activity;
    private final ArrayList<ApprovalComment> comments;


    /**
     * Both arguments must be non-null. The list is kept by reference, so later edits appear only
     * after the caller notifies the adapter.
     */
    public CommentsAdapter(BaseActivity act, ArrayList<ApprovalComment> comments) {
        super();
        Intrinsics.checkNotNullParameter(act, "act");
        Intrinsics.checkNotNullParameter(comments, "comments");
        activity = act;
        this.comments = comments;
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        ArrayList<ApprovalComment> list = this.comments;
        Intrinsics.checkNotNull(list);
        // The row position is used directly as the list index.
        ApprovalComment comment = list.get(position);
        holder.bind(comment);
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // The view is not attached here, because RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.comment_item, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public int getItemCount() {
        ArrayList<ApprovalComment> list = this.comments;
        return list != null ? list.size() : 0;
    }


    public final class CommentViewHolder extends RecyclerView.ViewHolder {

        private final TextView userText;
        private final TextView commentText;
        private final TextView dateText;

        /**
         * The comment_item layout must contain user_txt, comment_txt and date_txt as TextViews.
         */
        public CommentViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View view = itemView.findViewById(ResourceIds.user_txt);
            this.userText = (TextView) view;
            view = itemView.findViewById(ResourceIds.comment_txt);
            this.commentText = (TextView) view;
            view = itemView.findViewById(ResourceIds.date_txt);
            this.dateText = (TextView) view;
        }

        public final void bind(ApprovalComment approvalComment) {
            Intrinsics.checkNotNullParameter(approvalComment, "approvalComment");
            this.userText.setText(approvalComment.getUser());
            this.commentText.setText(approvalComment.getText());
            // UTC keeps the displayed day the same whatever zone the device is set to.
            TimeZone utcTimezone = TimeZone.getTimeZone("UTC");
            // Pattern gives e.g. "Monday, 05 February 2024" in the default locale; a comment without
            // a date shows no date.
            SimpleDateFormat fmt = new SimpleDateFormat("EEEE, dd MMMM yyyy");
            fmt.setTimeZone(utcTimezone);
            String dateFormatted = approvalComment.getDate() != null ? fmt.format(approvalComment.getDate()) : "";
            this.dateText.setText(dateFormatted);
        }
    }
}
