/*
 * Binds each HomeItemEntry of the list given to a see_all_item row with its title, detail and
 * image. A tapped entry is passed to the owning fragment's openItem.
 */
package seeall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment
import com.obvotec.agylia.agylia.R
import com.squareup.picasso.Picasso

/** The "See all" list: image, title and detail of each entry; a tap runs the entry's action. */
class SeeAllAdapter(
    private val fragment: SeeAllFragment,
    private val entries: ArrayList<HomeItemEntry>
) : RecyclerView.Adapter<SeeAllAdapter.EntryHolder>() {

    class EntryHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryHolder =
        EntryHolder(LayoutInflater.from(parent.context).inflate(R.layout.see_all_item, parent, false))

    override fun onBindViewHolder(holder: EntryHolder, position: Int) {
        val entry = entries[position]
        holder.itemView.findViewById<TextView>(R.id.title_text).text = entry.title
        holder.itemView.findViewById<TextView>(R.id.detail_text).text = entry.detail
        val image = holder.itemView.findViewById<ImageView>(R.id.entry_image)
        val url = entry.imageUrl
        // A null or empty URL sets the placeholder and starts no load. Otherwise Picasso shows the
        // placeholder until the image arrives.
        if (url.isNullOrEmpty()) {
            image.setImageResource(R.drawable.tile_placeholder)
        } else {
            Picasso.get().load(url).placeholder(R.drawable.tile_placeholder).into(image)
        }
        // The entry is captured at bind time, so a tap opens the entry this row was last bound to.
        holder.itemView.setOnClickListener { fragment.openItem(entry) }
    }
}
