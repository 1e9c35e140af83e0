package enrol

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Entire
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R

/**
 * A curriculum's entries, in the order the screen sorted them: each with its status, its live
 * download progress, and, in selection mode, a tap that opens it.
 */
class ItemListAdapter(
    private val catalogueItems: ArrayList<CatalogueItem>,
    private val entireList: ArrayList<Entire>,
    private val activity: BaseActivity
) : RecyclerView.Adapter<ItemListAdapter.ViewHolder>() {
    // download progress by item id, while a download runs
    private val progress = HashMap<String, Int>()
    /**
     * Off until the screen turns it on. While off, every entry is disabled and dimmed whatever its
     * status. A change shows on rows as they are next bound.
     */
    private var selectionMode = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.entryTitle)
        val status: TextView = view.findViewById(R.id.entryStatus)
        val progressBar: ProgressBar = view.findViewById(R.id.entryProgress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.curriculum_entry_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = catalogueItems[position]
        // The screen clears the flag while any of the entry's prerequisites is still pending.
        val locked = !item.isAvailable
        holder.title.text = item.name
        holder.status.text = if (locked) activity.getString(R.string.entry_locked) else item.status
        val percent = progress[item.id]
        // The bar shows only while a download is under way. No stored value, or a value of 100 or
        // more, hides it.
        holder.progressBar.visibility = if (percent != null && percent < 100) View.VISIBLE else View.GONE
        holder.progressBar.progress = percent ?: 0
        // A disabled view does not run its click listener. This line therefore decides whether a
        // tap opens the entry.
        holder.itemView.isEnabled = selectionMode && !locked
        // Half opacity marks an entry that can't be opened now.
        holder.itemView.alpha = if (holder.itemView.isEnabled) 1f else 0.5f
        holder.itemView.setOnClickListener {
            (activity as HomeActivity).homeActivityController.openCatalogueItem(item, true)
        }
    }

    override fun getItemCount(): Int {
        return catalogueItems.size
    }

    /** A progress of -1 means the item's copy was deleted. */
    fun updateProgress(itemId: String, progress: Int) {
        // Any negative value drops the stored progress, so the bar hides again.
        if (progress < 0) this.progress.remove(itemId) else this.progress[itemId] = progress
        // Progress for an id not in this list is kept, but no row is redrawn.
        val position = catalogueItems.indexOfFirst { it.id == itemId }
        if (position >= 0) notifyItemChanged(position)
    }

    /** Shows the entries' stored statuses again. */
    fun refreshStatus() {
        // Redraws every row, which re-reads each item's status and lock flag.
        notifyDataSetChanged()
    }

    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
    }
}
