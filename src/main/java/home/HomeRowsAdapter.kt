/*
 * Drives a vertical list in which position 0 is a header and each later position maps to
 * rows[position - 1]. The header's button text follows the signed-in flag fixed at construction.
 * Each row binds a title, a See all link that opens a row search, and a nested horizontal list
 * whose taps go to the activity controller's handleActionUri.
 */
package home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeItemRow
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewFragment
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment
import com.obvotec.agylia.agylia.R
import com.squareup.picasso.Picasso

/**
 * The home list: a header with the sign-in or account button, then one row per home item, each a
 * title with "See all" over a sideways list of its entries.
 */
class HomeRowsAdapter(
    private val rows: MutableList<HomeItemRow?>,
    private val context: Context,
    private val fragment: HomeViewFragment,
    private val signedIn: Boolean,
    private val primaryColor: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class RowHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Replaces the contents of the list passed at construction in place, so anyone holding that
     * list sees the new rows. The whole list, header included, is then redrawn.
     */
    fun updateRows(newRows: MutableList<HomeItemRow>) {
        rows.clear()
        rows.addAll(newRows)
        notifyDataSetChanged()
    }

    /**
     * One extra position holds the header, so with no rows the list shows the header alone.
     */
    override fun getItemCount(): Int = rows.size + 1

    /**
     * Type 0 is the header and type 1 a row; onCreateViewHolder picks the layout by this number.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.home_rows_header else R.layout.home_row_item
        return RowHolder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (position == 0) {
            val account = view.findViewById<TextView>(R.id.account_button)
            account.setText(if (signedIn) R.string.account else R.string.sign_in)
            account.setTextColor(primaryColor)
            account.setOnClickListener { fragment.onAccountAction() }
            return
        }
        // A null row is skipped and its view is left as it was.
        val row = rows[position - 1] ?: return
        view.findViewById<TextView>(R.id.row_title).text = row.title
        val seeAll = view.findViewById<TextView>(R.id.row_see_all)
        seeAll.setTextColor(primaryColor)
        // The row's place in the list is the query a row search looks up.
        seeAll.setOnClickListener {
            (fragment.activity as HomeActivity).homeActivityController
                .openSearch((position - 1).toString(), arrayOf(), SeeAllFragment.TYPE_ROW)
        }
        // Every bind sets a new layout manager and a new EntryAdapter, so a recycled row drops the
        // entries of the row it showed before.
        val entries = view.findViewById<RecyclerView>(R.id.row_entries)
        entries.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        entries.adapter = EntryAdapter(row.entries)
    }

    /**
     * Inner, so it can use the outer context and fragment. It reuses RowHolder because it keeps no
     * views and looks them up on each bind.
     */
    private inner class EntryAdapter(private val entries: List<HomeItemEntry>) :
        RecyclerView.Adapter<RowHolder>() {

        override fun getItemCount(): Int = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
            RowHolder(LayoutInflater.from(context).inflate(R.layout.home_row_entry, parent, false))

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val entry = entries[position]
            holder.itemView.findViewById<TextView>(R.id.title_text).text = entry.title
            val image = holder.itemView.findViewById<ImageView>(R.id.entry_image)
            val url = entry.imageUrl
            // A null or empty URL shows the placeholder directly. Otherwise Picasso shows the
            // placeholder until the image loads.
            if (url.isNullOrEmpty()) {
                image.setImageResource(R.drawable.tile_placeholder)
            } else {
                Picasso.get().load(url).placeholder(R.drawable.tile_placeholder).into(image)
            }
            holder.itemView.setOnClickListener {
                (fragment.activity as HomeActivity).homeActivityController.handleActionUri(entry.action)
            }
        }
    }
}
