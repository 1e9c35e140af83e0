/*
 * Lists search text options in a RecyclerView, showing the first entry as a header and the rest as
 * tappable rows. getItemViewType marks position 0 as type 0 and all others as type 1, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder sets the text and, for rows
 * after the first, adds the theme style, colour and click handler. A tap opens a search through
 * the HomeActivity controller with the tapped string and the shared search set, so the context
 * must be a HomeActivity.
 */
package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ColorParser;

import com.obvotec.agylia.agylia.BaseActivity;
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme;
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity;
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment;
import com.obvotec.agylia.agylia.LayoutIds;
import com.obvotec.agylia.agylia.ResourceIds;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class SearchTextAdapter extends RecyclerView.Adapter<SearchTextAdapter.TextViewHolder> {

   private final ArrayList<String> items;
   private final String[] searchSet;
   private final Context context;
   private final SearchType type;

   private static final void onItemClick(SearchTextAdapter adapter, int position, View it) {
      // CATEGORY rows open a category search and TYPE rows a display-type search; the two checks
      // exclude each other, so each tap opens one search.
      if(adapter.type == SearchType.CATEGORY) {
         ((HomeActivity)adapter.context).getHomeActivityController().openSearch(adapter.items.get(position), adapter.searchSet, SeeAllFragment.Companion.getTYPE_CATEGORY());
      }

      if(adapter.type == SearchType.TYPE) {
         ((HomeActivity)adapter.context).getHomeActivityController().openSearch(adapter.items.get(position), adapter.searchSet, SeeAllFragment.Companion.getTYPE_DISPLAY());
      }

   }

   @Override
   public void onBindViewHolder(TextViewHolder holder, int position) {
      ApplicationTheme localTheme;
      String primaryColor = null;
      // The theme is reloaded on every bind; with no theme or no primary colour, the text keeps
      // the layout's colour.
      localTheme = ((HomeActivity)this.context).getAgyliaApplication().loadTheme();
      if(localTheme != null) {
         primaryColor = localTheme.getPrimaryColor();
      }

      TextView it = holder.getText();
      it.setText(this.items.get(position));
      // Position 0 is the header: it gets its text only, with no styling and no click listener.
      if(position > 0) {
         it.setText(this.items.get(position));
         ((BaseActivity)this.context).applyTextStyle(it);
         if(primaryColor != null) {
            it.setTextColor(ColorParser.INSTANCE.parseColor(primaryColor));
         }

         it.setOnClickListener(view -> onItemClick(this, position, view));
      }

   }

   @Override
   public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = null;
      if(viewType == 0) {
         view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.search_header_item, parent, false);
      }

      if(viewType == 1) {
         view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.search_text_item, parent, false);
      }

      // Only view types 0 and 1 inflate a layout; any other value leaves view null and this
      // throws.
      Intrinsics.checkNotNull(view);
      return new TextViewHolder(view);
   }

   @Override
   public int getItemCount() {
      return this.items.size();
   }

   // the first row uses the header layout
   @Override
   public int getItemViewType(int position) {
      return position == 0?0:1;
   }

   public SearchTextAdapter(ArrayList<String> searchItems, String[] searchSet, Context context, SearchType searchType) {
      super();
      this.items = searchItems;
      this.searchSet = searchSet;
      this.context = context;
      this.type = searchType;
   }

   public static final class TextViewHolder extends RecyclerView.ViewHolder {

      private TextView text;


      public final TextView getText() {
         return this.text;
      }

      public TextViewHolder(View v) {
         super(v);
         View view = v.findViewById(ResourceIds.item_txt);
         this.text = (TextView)view;
      }
   }
}
