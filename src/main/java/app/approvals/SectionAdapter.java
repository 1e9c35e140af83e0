/*
 * Shows collapsible sections, each header row holding a nested list of approvals. onBindViewHolder
 * gives the "Pending" header the pending list and any other header the resolved list, has the
 * holder build a nested ApprovalsAdapter for it, and sets an add or remove icon from the header's
 * expanded flag. A row tap goes to toggleHeader, which flips that flag on the SectionHeader object
 * itself and requests a rebind, so expansion state lives in the headers, not in the views.
 */
package app.approvals;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvotec.agylia.agylia.BaseActivity;
import com.obvotec.agylia.agylia.DrawableRes;
import com.obvotec.agylia.agylia.LayoutIds;
import com.obvotec.agylia.agylia.ResourceIds;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {

    private BaseActivity activity;
    /**
     * Only the most recent bind's adapter is held here. Each SectionViewHolder.bind overwrites it,
     * so with two sections it refers to whichever was bound last.
     */
    private ApprovalsAdapter approvalsAdapter;
    private final SectionHeader[] headers;
    private final ArrayList<Approval> pendingList;
    private final ArrayList<Approval> resolvedList;


    /**
     * The headers may be null, which gives zero rows; both approval lists must be non-null.
     */
    public SectionAdapter(BaseActivity act, SectionHeader[] headers, ArrayList<Approval> pendingList,
                          ArrayList<Approval> resolvedList) {
        super();
        Intrinsics.checkNotNullParameter(act, "act");
        Intrinsics.checkNotNullParameter(pendingList, "pendingList");
        Intrinsics.checkNotNullParameter(resolvedList, "resolvedList");
        activity = act;
        this.headers = headers;
        this.pendingList = pendingList;
        this.resolvedList = resolvedList;
    }

    public final BaseActivity getActivity() {
        return activity;
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // These locals are captured by the click lambda below, which passes them on to
        // toggleHeader.
        SectionAdapter adapter = this;
        int index = position;
        SectionHeader[] headers = this.headers;
        Intrinsics.checkNotNull(headers);
        SectionHeader header = headers[position];
        // For example, with headers "Pending" and "Resolved", row 0 gets pendingList and row 1
        // gets resolvedList. Any title other than "Pending" falls to resolvedList.
        ArrayList<Approval> approvals = Intrinsics.areEqual(header.getTitle(), "Pending") ? this.pendingList : this.resolvedList;
        holder.bind(header, approvals);
        Drawable icon;
        // A collapsed section shows add and an expanded one shows remove, the same mapping
        // toggleHeader uses.
        if (!header.isExpanded()) {
            icon = this.activity.getResources().getDrawable(DrawableRes.outline_add_24);
        } else {
            icon = this.activity.getResources().getDrawable(DrawableRes.outline_remove_24);
        }
        holder.getTitleText().setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
        // Replaced on every bind, so the listener always holds the header and position this row
        // was last bound to.
        holder.itemView.setOnClickListener((view) -> {
            toggleHeader(adapter, index, header, holder, view);
        });
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.section_item, parent, false);
        return new SectionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        SectionHeader[] headers = this.headers;
        return headers != null ? headers.length : 0;
    }

    public final ApprovalsAdapter getApprovalsAdapter() {
        return this.approvalsAdapter;
    }

    public final void setApprovalsAdapter(ApprovalsAdapter approvalsAdapter) {
        this.approvalsAdapter = approvalsAdapter;
    }


    public final class SectionViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;
        private final View subView;
        private final RecyclerView approvalsList;

        public SectionViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View view = itemView.findViewById(ResourceIds.item_title);
            this.titleText = (TextView) view;
            view = itemView.findViewById(ResourceIds.sub_item);
            this.subView = view;
            view = itemView.findViewById(ResourceIds.approvals_lst);
            this.approvalsList = (RecyclerView) view;
        }

        public final void bind(SectionHeader header, ArrayList<Approval> approvals) {
            Intrinsics.checkNotNullParameter(header, "header");
            Intrinsics.checkNotNullParameter(approvals, "approvals");
            SectionAdapter outer = SectionAdapter.this;
            // A fresh nested adapter is built on every bind, stored on the outer adapter, and read
            // back on the next lines to attach it.
            outer.setApprovalsAdapter(new ApprovalsAdapter(outer.getActivity(),
                    approvals));
            RecyclerView list = this.approvalsList;
            Intrinsics.checkNotNull(list);
            list.setLayoutManager(new LinearLayoutManager(SectionAdapter.this.getActivity()));
            this.approvalsList.setAdapter(SectionAdapter.this.getApprovalsAdapter());
            this.titleText.setText(header.getTitle());
            // The header's flag alone decides visibility, so a rebind after a toggle shows or
            // hides the list.
            if (header.isExpanded()) {
                this.approvalsList.setVisibility(View.VISIBLE);
                this.subView.setVisibility(View.VISIBLE);
            } else {
                // The sub view keeps its space while the list is removed from layout entirely.
                this.subView.setVisibility(View.INVISIBLE);
                this.approvalsList.setVisibility(View.GONE);
            }

        }

        /**
         * Both onBindViewHolder and toggleHeader use this to set the end icon.
         */
        public final TextView getTitleText() {
            return this.titleText;
        }
    }

    // Flips the section's expanded state and swaps the add/remove icon.
    private static final void toggleHeader(SectionAdapter adapter, int position, SectionHeader header, SectionViewHolder holder, View it) {
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(header, "$header");
        Intrinsics.checkNotNullParameter(holder, "$holder");
        // notifyItemChanged only schedules a rebind for a later layout pass, so onBindViewHolder
        // sees the flag flipped on the next line. The icon is still set directly below so it
        // changes at once.
        adapter.notifyItemChanged(position);
        header.setExpanded(!header.isExpanded());
        Resources resources = adapter.activity.getResources();
        Drawable icon;
        if (header.isExpanded()) {
            icon = resources.getDrawable(DrawableRes.outline_remove_24);
        } else {
            icon = resources.getDrawable(DrawableRes.outline_add_24);
        }
        holder.getTitleText().setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
    }

}
