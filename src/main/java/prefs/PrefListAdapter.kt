/*
 * Binds each catalogue item of the list given to a pref_list_item row showing its name and type. A
 * tap passes the tapped view and the holder's position to the listener, which must map that
 * position back to the item.
 */
package prefs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.download.ItemClickListener
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.bookmarks.PrefListFragment

/** The catalogue items of a likes or bookmarks list: name and type; a tap goes to the listener. */
class PrefListAdapter(
    private val context: Context,
    private val items: ArrayList<CatalogueItem>,
    private val fragment: PrefListFragment,
    private val listener: ItemClickListener
) : RecyclerView.Adapter<PrefListAdapter.ItemHolder>() {

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
        ItemHolder(LayoutInflater.from(context).inflate(R.layout.pref_list_item, parent, false))

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.title_text).text = item.name
        holder.itemView.findViewById<TextView>(R.id.item_type_txt).text = item.type
        // The position is read at tap time rather than at bind time, so it stays correct after
        // items move. It is NO_POSITION (-1) if the row was removed in the meantime.
        holder.itemView.setOnClickListener { listener.onItemClick(it, holder.adapterPosition) }
    }
}
