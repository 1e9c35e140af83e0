/*
 * Lists home item entries as cards with an image, a title and a detail text, fitting both texts
 * into four lines. bind loads the image with Picasso, sets the cut title and the shared transition
 * names, then posts applyDetailLayout to the title view. The posted step runs after layout, when
 * the title's line count is known. It gives the detail the remaining lines and, when the host
 * fragment is a TileDetailFragment, makes the card open the entry together with its image view.
 */
package app.home2;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obvotec.agylia.agylia.Data.Application.HomeTile;
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry;
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileDetailFragment;
import com.obvotec.agylia.agylia.LayoutIds;
import com.obvotec.agylia.agylia.ResourceIds;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class HomeItemAdapter extends RecyclerView.Adapter<HomeItemAdapter.ItemHolder> {
    private final Fragment fragment;
    private final HomeTile homeTile;

    /**
     * Read by position on each bind. The adapter keeps the caller's list itself rather than a
     * copy.
     */
    private final List<HomeItemEntry> items;

    public static final class ItemHolder extends RecyclerView.ViewHolder {
        private final View view;
        private final HomeTile homeTile;
        /**
         * Decides in applyDetailLayout whether cards get a click handler. It may be null, in which
         * case they get none.
         */
        private final Fragment fragment;

        public ItemHolder(View view, HomeTile homeTile, Fragment fragment) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(homeTile, "homeTile");
            this.view = view;
            this.homeTile = homeTile;
            this.fragment = fragment;
        }

        // runs once the title is laid out, so the detail can use the lines the title leaves free
        private static final void applyDetailLayout(final HomeItemEntry item, final ItemHolder holder) {
            Intrinsics.checkNotNullParameter(item, "$item");
            Intrinsics.checkNotNullParameter(holder, "this$0");
            // Shows only the first 270 characters of the detail; the entry itself keeps all of it.
            String detail = item.getDetail();
            if (detail.length() > 270) {
                detail = StringsKt.removeRange(detail, 270, detail.length()).toString();
            }
            // Example: a title laid out on 1 line leaves the detail 3 lines, a title on 3 lines
            // leaves 1, and a full 4 lines leaves 0.
            int detailId = ResourceIds.detailText;
            ((TextView) holder.itemView.findViewById(detailId)).setMaxLines(4 - ((TextView) holder.itemView.findViewById(ResourceIds.titleText)).getLineCount());
            // With one line or fewer left, the stripped text is not set, and any earlier text in
            // the recycled view is cleared.
            if (((TextView) holder.itemView.findViewById(detailId)).getMaxLines() > 1) {
                TextView textView = (TextView) holder.itemView.findViewById(detailId);
                // Every *, _ and - is removed before display, so "**new** course - part_1" becomes
                // "new course  part1". The cut to 270 happens first, so the shown text can be
                // shorter than that.
                textView.setText(new Regex("[*_-]").replace(detail, ""));
            } else {
                ((TextView) holder.itemView.findViewById(detailId)).setText("");
            }
            // Only inside a TileDetailFragment does the card respond to taps. Elsewhere no
            // listener is set here.
            if (holder.fragment instanceof TileDetailFragment) {
                int cardId = ResourceIds.itemCard;
                if (holder.itemView.findViewById(cardId) != null) {
                    ((MaterialCardView) holder.itemView.findViewById(cardId)).setClickable(true);
                }
                ((MaterialCardView) holder.itemView.findViewById(cardId)).setOnClickListener(view -> onCardClicked(holder, item, view));
            }
        }

        /**
         * Opens the entry in the TileDetailFragment and passes the title image view, whose
         * transition name bind set to "image-" plus the entry ref.
         */
        private static final void onCardClicked(final ItemHolder holder, final HomeItemEntry item, View view) {
            Intrinsics.checkNotNullParameter(holder, "this$0");
            Intrinsics.checkNotNullParameter(item, "$item");
            TileDetailFragment tileDetailFragment = (TileDetailFragment) holder.fragment;
            ImageView titleImage = (ImageView) holder.itemView.findViewById(ResourceIds.titleImage);
            tileDetailFragment.openItem(item, titleImage);
        }

        /**
         * Runs on every bind, including for recycled holders, so each property set here overwrites
         * what the previous entry left.
         */
        public final void bind(final HomeItemEntry item) {
            Intrinsics.checkNotNullParameter(item, "item");
            // Picasso loads asynchronously, resizing the image to 200 by 150 pixels and
            // center-cropping it to fill the view.
            Picasso.get().load(item.getImageUrl()).resize(200, 150).centerCrop().into((ImageView) this.itemView.findViewById(ResourceIds.titleImage));
            ((ImageView) this.itemView.findViewById(ResourceIds.titleImage)).setTransitionName("image-" + item.getRef());
            // Titles are shown cut to 64 characters; the entry keeps its whole title.
            String title = item.getTitle();
            if (title.length() > 64) {
                title = StringsKt.removeRange(title, 64, title.length()).toString();
            }
            ((TextView) this.itemView.findViewById(ResourceIds.titleText)).setText(title);
            ((TextView) this.itemView.findViewById(ResourceIds.titleText)).setMaxLines(4);
            ((TextView) this.itemView.findViewById(ResourceIds.titleText)).setTransitionName("title-" + item.getRef());
            ((TextView) this.itemView.findViewById(ResourceIds.detailText)).setTransitionName("detail-" + item.getRef());
            ((TextView) this.itemView.findViewById(ResourceIds.detailText)).setEllipsize(TextUtils.TruncateAt.END);
            ((TextView) this.itemView.findViewById(ResourceIds.titleText)).post(() -> applyDetailLayout(item, this));
        }
    }

    public HomeItemAdapter(Fragment fragment, HomeTile homeTile, List<? extends HomeItemEntry> items) {
        Intrinsics.checkNotNullParameter(homeTile, "homeTile");
        Intrinsics.checkNotNullParameter(items, "items");
        this.fragment = fragment;
        this.homeTile = homeTile;
        // The unchecked cast lets a list of any HomeItemEntry subtype be stored.
        this.items = (List<HomeItemEntry>) items;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.details_entry, parent, false);
        // Each holder gets the adapter's fragment so its cards can call back into it.
        return new ItemHolder(view, this.homeTile, this.fragment);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        HomeItemEntry homeItemEntry = this.items.get(position);
        holder.bind(homeItemEntry);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
