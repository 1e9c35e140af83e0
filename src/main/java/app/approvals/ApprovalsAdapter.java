/*
 * Shows approvals as RecyclerView rows and turns taps on them into approve, reject or details
 * requests on the owning activity's login controller. onCreateViewHolder inflates a row, and
 * onBindViewHolder hands the approval at that position to the holder's bind, which fills the
 * texts, picks a status icon and installs a click handler. That handler routes by status: a
 * pending approval opens a popup menu through showPopupMenu, whose listener dispatches on the
 * chosen entry, while an approved or rejected one goes straight to its details. Each path that
 * reaches the login controller reads the activity given to the constructor.
 */
package app.approvals;

import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.obvotec.agylia.agylia.BaseActivity;
import com.obvotec.agylia.agylia.DrawableRes;
import com.obvotec.agylia.agylia.LayoutIds;
import com.obvotec.agylia.agylia.MenuIds;
import com.obvotec.agylia.agylia.ResourceIds;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

/**
 * The list is kept by reference. A null list gives zero rows in getItemCount, but binding a row
 * requires a non-null list.
 */
public final class ApprovalsAdapter extends RecyclerView.Adapter<ApprovalsAdapter.ApprovalViewHolder> {

    private BaseActivity activity;
    private final List<Approval> approvals;

    /**
     * Nothing is checked here, yet the popup and every click path later need a non-null activity.
     */
    public ApprovalsAdapter(BaseActivity act, List<Approval> approvals) {
        activity = act;
        this.approvals = approvals;
    }

    public final BaseActivity getActivity() {
        return this.activity;
    }

    @Override
    public void onBindViewHolder(ApprovalViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        List<Approval> list = this.approvals;
        Intrinsics.checkNotNull(list);
        // Rows map one to one onto list indices, so row order is the list's order.
        Approval approval = list.get(position);
        holder.bind(approval);
    }

    @Override
    public ApprovalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Passing the parent with attachToRoot false applies the parent's layout params while
        // leaving it to RecyclerView to add the view.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.approval_item, parent, false);
        return new ApprovalViewHolder(view);
    }

    /**
     * Precondition: a non-null activity and anchor view. With a null activity the popup stays null
     * and the not-null check below throws before any menu is shown.
     */
    public final void showPopupMenu(View view, final Approval approval) {
        Intrinsics.checkNotNullParameter(approval, "approval");
        PopupMenu popup;
        BaseActivity act = activity;
        if (act != null) {
            Intrinsics.checkNotNull(view);
            popup = new PopupMenu(act, view);
        } else {
            popup = null;
        }

        Intrinsics.checkNotNull(popup);
        MenuInflater inflater = popup.getMenuInflater();
        // The entries come from the approval_menu resource, and the listener below matches them by
        // their text. An entry renamed in the resource without changing the strings here does
        // nothing when picked.
        inflater.inflate(MenuIds.approval_menu, popup.getMenu());


        // Attaching the listener after show still works, because clicks arrive only when the user
        // picks an entry later.
        popup.show();
        // Dispatches on the title of the chosen menu entry.
        class MenuClickListener implements MenuItem.OnMenuItemClickListener, PopupMenu.OnMenuItemClickListener
        {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intrinsics.checkNotNullParameter(item, "item");
                String str = item.toString();
                BaseActivity owner;
                // Each case re-checks its title with equals, so only exactly "Accept", "Comments"
                // or "Reject" triggers an action. Any other entry falls through without effect.
                switch(str.hashCode())
                {
                    case 1955373352:
                        if (str.equals("Accept")) {
                            owner = ApprovalsAdapter.this.getActivity();
                            Intrinsics.checkNotNull(owner);
                            // Accept and Reject differ only in the action string passed along with
                            // the same approval ("approve" or "reject"). The controller carries
                            // out the request.
                            owner.getLoginController().openApproval(approval, "approve");
                        }
                        break;
                    case -537771500:
                        if (str.equals("Comments")) {
                            Approval selected = approval;
                            // With null comments the Comments entry does nothing, matching the
                            // resolved-row tap in handleClick.
                            if (selected.getComments() == null) {
                                break;
                            }


                            owner = ApprovalsAdapter.this.getActivity();
                            Intrinsics.checkNotNull(owner);
                            owner.getLoginController().openApprovalDetails(selected);
                        }
                        break;
                    case -1850843201:
                        if (str.equals("Reject")) {
                            owner = ApprovalsAdapter.this.getActivity();
                            Intrinsics.checkNotNull(owner);
                            owner.getLoginController().openApproval(approval, "reject");
                        }
                        break;
                    default:
                        break;
                }
                // True marks the click as handled for every entry, including unmatched ones.
                return true;
            }
        }

        popup.setOnMenuItemClickListener(new MenuClickListener());
    }

    @Override
    public int getItemCount() {
        List<Approval> list = this.approvals;
        return list != null ? list.size() : 0;
    }

    // Pending items open the action menu; resolved ones open their comments.
    private static final void handleClick(Approval approval, ApprovalsAdapter adapter,
                                          ApprovalViewHolder holder, View it) {
        Intrinsics.checkNotNullParameter(approval, "$approval");
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(holder, "this$1");
        // A null status makes the tap do nothing.
        String status = approval.getStatus();
        if (status != null) {
            BaseActivity owner;
            Approval current;
            // Rejected and Approved break out to the shared details step below, Pending returns
            // after showing the menu, and any other status returns at once. For example, an
            // Approved item with null comments returns at the comments check and opens nothing.
            switch(status.hashCode()) {
                case -543852386:
                    if (!status.equals("Rejected")) {
                        return;
                    }
                    break;
                case 982065527:
                    if (!status.equals("Pending")) {
                        return;
                    }

                    // The menu is anchored on the whole row view.
                    adapter.showPopupMenu(holder.itemView, approval);
                    return;
                case 1249888983:
                    if (!status.equals("Approved")) {
                        return;
                    }
                    break;
                default:
                    return;
            }

            current = approval;
            if(current.getComments() == null) {
                return;
            }

            owner = adapter.getActivity();
            Intrinsics.checkNotNull(owner);
            owner.getLoginController().openApprovalDetails(current);
        }

    }





    /**
     * Declared as an inner class so that bind can hand the enclosing adapter to handleClick.
     */
    public final class ApprovalViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;
        private final TextView typeText;
        private final TextView userText;
        private final TextView dateText;
        private final View rootView;

        public ApprovalViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            // The four views are looked up once per holder and reused on every bind. The
            // approval_item layout must provide these ids, with TextViews for the three texts.
            View view = itemView.findViewById(ResourceIds.item_title);
            this.titleText = (TextView) view;
            view = itemView.findViewById(ResourceIds.item_type_txt);
            this.typeText = (TextView) view;
            view = itemView.findViewById(ResourceIds.item_user_txt);
            this.userText = (TextView) view;
            view = itemView.findViewById(ResourceIds.item_date_txt);
            this.dateText = (TextView) view;
            this.rootView = itemView;
        }

        public final void bind(final Approval approval) {
            Intrinsics.checkNotNullParameter(approval, "approval");
            this.titleText.setText(approval.getTitle());
            this.typeText.setText(approval.getType());
            this.userText.setText(approval.getUser());
            // Formatting in UTC keeps the shown day independent of the device zone. For example,
            // 23:30 UTC on a Monday is still shown as Monday on a device at UTC+2, where local
            // time is already Tuesday.
            TimeZone utcTimezone = TimeZone.getTimeZone("UTC");
            SimpleDateFormat fmt = new SimpleDateFormat("EEEE, dd MMMM yyyy");
            fmt.setTimeZone(utcTimezone);
            String dateFormatted = fmt.format(approval.getDate());
            this.dateText.setText(dateFormatted);
            // The listener sits on the item_layout child rather than on the root. It is replaced
            // on each bind, so a recycled row always acts on the approval it currently shows.
            this.rootView.findViewById(ResourceIds.item_layout).setOnClickListener((view)
                    -> handleClick(approval, ApprovalsAdapter.this, this, view));

            // Icon rule: Pending clears all drawables, Rejected gets ic_rejected at the end, and
            // any other status, including Approved or null, gets ic_approved. The clear is needed
            // because a recycled row may still carry an earlier item's icon.
            if (Intrinsics.areEqual(approval.getStatus(), "Pending")) {
                this.titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                TextView title;
                int icon;
                if (Intrinsics.areEqual(approval.getStatus(), "Rejected")) {
                    title = this.titleText;
                    icon = DrawableRes.ic_rejected;
                } else {
                    title = this.titleText;
                    icon = DrawableRes.ic_approved;
                }

                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
            }

        }
    }
}
