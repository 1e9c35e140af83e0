/*
 * Shows catalogue search results in a RecyclerView list and opens the item a user taps. The
 * constructor takes the item list and a context. RecyclerView then calls onCreateViewHolder to
 * inflate a row and cache its child views in CatalogueViewHolder, and onBindViewHolder to fill
 * those views from the item at each position. Tapping a row passes that position's item to
 * openItem, which hands it to the HomeActivity controller, so the context must be a HomeActivity.
 */
package app.search;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity;
import com.obvotec.agylia.agylia.LayoutIds;
import com.obvotec.agylia.agylia.ResourceIds;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public final class CatalogueAdapter extends RecyclerView.Adapter<CatalogueAdapter.CatalogueViewHolder> {

   private final ArrayList<CatalogueItem> items;
   private final Context context;
   private final SearchType type;

   /**
    * Click handler for every row: it looks up the item at the position captured when the row was
    * bound and opens it.
    */
   private static final void onItemClick(CatalogueAdapter adapter, int position, View it) {
      adapter.openItem(adapter.items.get(position));
   }

   @Override
   public void onBindViewHolder(CatalogueViewHolder holder, int position) {
      TextView titleView = holder.getTitleView();
      TextView descriptionView = holder.getDescriptionView();
      TextView typeView = holder.getTypeView();
      ImageView imageView = holder.getImageView();
      titleView.setText(this.items.get(position).getName());
      descriptionView.setText(this.items.get(position).getDescription());
      // Keeps title and description within four lines together; a title on two lines leaves the
      // description two.
      descriptionView.setMaxLines(4 - titleView.getLineCount());
      typeView.setText(this.items.get(position).getType());
      // Picasso loads the image asynchronously, scales it to 200 by 150 pixels and crops around
      // the centre before setting it on the row.
      Picasso.get().load(this.items.get(position).getImageUrl()).resize(200, 150).centerCrop(Gravity.CENTER).into(imageView);
      holder.getContentView().setOnClickListener(view -> onItemClick(this, position, view));
   }

   @Override
   public CatalogueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Inflated without attaching to the parent, because RecyclerView adds the row itself.
      View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.search_content_item, parent, false);
      return new CatalogueViewHolder(v);
   }

   @Override
   public int getItemCount() {
      return this.items.size();
   }

   @Override
   public int getItemViewType(int position) {
      // The default gives every position view type 0, so all rows share one layout.
      return super.getItemViewType(position);
   }

   // opens the catalogue's version of the item, falling back to the item itself
   public final void openItem(CatalogueItem item) {
      // Opens the item as returned by fromRealm with the activity's realm store; if that throws
      // any exception, the given item is opened unchanged instead.
      try {
         ((HomeActivity)this.context).getHomeActivityController().openByType(item.fromRealm(((HomeActivity)this.context).getRealmStore()), true);
      } catch (Exception e) {
         ((HomeActivity)this.context).getHomeActivityController().openByType(item, true);
      }

   }

   public CatalogueAdapter(ArrayList<CatalogueItem> searchItems, Context context, SearchType searchType) {
      super();
      this.items = searchItems;
      this.context = context;
      this.type = searchType;
   }

   /**
    * Holds the row's child views, looked up once when the row is created so binding does not
    * search the layout again.
    */
   public static final class CatalogueViewHolder extends RecyclerView.ViewHolder {

      private final TextView titleView;
      private final TextView descriptionView;
      private final TextView typeView;
      private final ImageView imageView;
      private final View contentView;


      public final TextView getDescriptionView() {
         return this.descriptionView;
      }

      public final ImageView getImageView() {
         return this.imageView;
      }

      public final TextView getTitleView() {
         return this.titleView;
      }

      public final TextView getTypeView() {
         return this.typeView;
      }

      public final View getContentView() {
         return this.contentView;
      }

      public CatalogueViewHolder(View contentView) {
         super(contentView);
         this.contentView = contentView;
         View view = contentView.findViewById(ResourceIds.content_title);
         this.titleView = (TextView)view;
         view = this.contentView.findViewById(ResourceIds.content_description);
         this.descriptionView = (TextView)view;
         view = this.contentView.findViewById(ResourceIds.content_type);
         this.typeView = (TextView)view;
         view = this.contentView.findViewById(ResourceIds.content_image);
         this.imageView = (ImageView)view;
      }
   }
}
