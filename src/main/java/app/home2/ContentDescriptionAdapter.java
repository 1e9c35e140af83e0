/*
 * Shows a single fixed description row in a RecyclerView. The row's text comes from a string
 * resource, not from the tile, and the hosting activity styles it. The context must be a
 * BaseActivity, since binding casts it to reach the stored application config, the resources and
 * the text style.
 */
package app.home2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obvotec.agylia.agylia.BaseActivity;
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig;
import com.obvotec.agylia.agylia.Data.Application.HomeTile;
import com.obvotec.agylia.agylia.LayoutIds;
import com.obvotec.agylia.agylia.ResourceIds;
import com.obvotec.agylia.agylia.StringRes;

import kotlin.jvm.internal.Intrinsics;

public final class ContentDescriptionAdapter extends RecyclerView.Adapter<ContentDescriptionAdapter.DescriptionHolder> {
    private final Context context;
    private final Fragment fragment;
    private final HomeTile tile;

    /**
     * Holds the inflated row and its description TextView, which is looked up once when the holder
     * is built.
     */
    public static final class DescriptionHolder extends RecyclerView.ViewHolder {
        private final View contentView;

        private final TextView description;

        public DescriptionHolder(View contentView) {
            super(contentView);
            Intrinsics.checkNotNullParameter(contentView, "contentView");
            this.contentView = contentView;
            // The row layout must contain a view with this id that is a TextView, or the
            // checkNotNull or the cast below throws.
            View findViewById = contentView.findViewById(ResourceIds.content_description);
            Intrinsics.checkNotNullExpressionValue(findViewById, "contentView.findViewById(R.id.content_description)");
            this.description = (TextView) findViewById;
        }

        public final TextView getDescriptionView() {
            return this.description;
        }
    }

    public ContentDescriptionAdapter(Context context, Fragment fragment, HomeTile tile) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tile, "tile");
        this.context = context;
        // fragment may be null. Neither it nor tile is read while binding.
        this.fragment = fragment;
        this.tile = tile;
    }

    @Override
    public DescriptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.content_description_item, parent, false);
        return new DescriptionHolder(view);
    }

    @Override
    public void onBindViewHolder(DescriptionHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Throws if the context is not a BaseActivity, and checkNotNull throws if no application
        // config is stored.
        ApplicationConfig config = ((BaseActivity) this.context).getRealmStore().getApplicationConfig();
        Intrinsics.checkNotNull(config);
        config.getEmpty();
        CharSequence text = ((BaseActivity) this.context).getResources().getText(StringRes.content_description_text);
        TextView descriptionView = holder.getDescriptionView();
        descriptionView.setText(text);
        BaseActivity baseActivity = (BaseActivity) this.context;
        baseActivity.applyTextStyle(descriptionView);
    }

    @Override
    public int getItemCount() {
        // Always one row, so position is always 0 and binding ignores it.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }
}
