/*
 * Shows search results as a section row that holds a nested approvals list. Each entry in the
 * header array is one row, but only a header titled "Search" is bound. Its holder builds a fresh
 * ApprovalsAdapter over the search list and shows it with the title hidden and the list always
 * visible.
 */
package app.approvals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvotec.agylia.agylia.BaseActivity;
import com.obvotec.agylia.agylia.LayoutIds;
import com.obvotec.agylia.agylia.ResourceIds;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {
    private BaseActivity activity;
    private final SectionHeader[] headers;
    private final ArrayList<Approval> searchList;

    /**
     * The headers may be null, which gives zero rows; the search list must be non-null.
     */
    public SearchAdapter(BaseActivity act, SectionHeader[] headers, ArrayList<Approval> searchList) {
        super();
        Intrinsics.checkNotNullParameter(act, "act");
        Intrinsics.checkNotNullParameter(searchList, "searchList");
        activity = act;
        this.headers = headers;
        this.searchList = searchList;
    }

    public final BaseActivity getActivity() {
        return this.activity;
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        SectionHeader[] headers = this.headers;
        Intrinsics.checkNotNull(headers);
        // For a header with any other title, bind is skipped, so the row keeps whatever it showed
        // when inflated or last bound.
        SectionHeader header = headers[position];
        if (Intrinsics.areEqual(header.getTitle(), "Search")) {
            holder.bind(header, this.searchList);
        }

    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Reuses the section_item layout, so results line up with a section's nested list.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.section_item, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public int getItemCount() {
        SectionHeader[] headers = this.headers;
        return headers != null ? headers.length : 0;
    }


    public final class SearchViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;
        private final View subView;
        private final RecyclerView resultsList;
        /**
         * Replaced on every bind; it only ever refers to the adapter for the latest results.
         */
        private ApprovalsAdapter approvalsAdapter;

        public SearchViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View view = itemView.findViewById(ResourceIds.item_title);
            this.titleText = (TextView) view;
            view = itemView.findViewById(ResourceIds.sub_item);
            this.subView = view;
            view = itemView.findViewById(ResourceIds.approvals_lst);
            this.resultsList = (RecyclerView) view;
        }

        public final void bind(SectionHeader header, ArrayList<Approval> approvals) {
            Intrinsics.checkNotNullParameter(header, "header");
            Intrinsics.checkNotNullParameter(approvals, "approvals");
            // A new adapter and layout manager are created on each bind, so the nested list always
            // shows the list passed in. The activity passed along is what the rows' popup and
            // click handling use.
            this.approvalsAdapter = new ApprovalsAdapter(SearchAdapter.this.getActivity(), approvals);
            RecyclerView list = this.resultsList;
            Intrinsics.checkNotNull(list);
            list.setLayoutManager(new LinearLayoutManager(SearchAdapter.this.getActivity()));
            this.resultsList.setAdapter(this.approvalsAdapter);
            this.titleText.setText(header.getTitle());
            // The title is hidden but keeps its space, so the results sit
            // where a section's list would.
            this.titleText.setVisibility(View.INVISIBLE);
            // Unlike a section, the results cannot collapse: the list and the sub view are always
            // made visible.
            this.resultsList.setVisibility(View.VISIBLE);
            this.subView.setVisibility(View.VISIBLE);
        }

    }
}
