package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.download.DownloadState
import app.download.ItemClickListener
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.ManageStorage.ManageStorageActivity
import com.obvotec.agylia.agylia.R
import io.realm.RealmResults

/**
 * The downloaded items on the storage screen: name, size on the device, download progress while
 * one is loading, and a delete button. A tap on the row opens the item.
 */
class ItemAdapter(
    private val activity: BaseActivity,
    private val items: RealmResults<CatalogueItem>,
    private val openListener: ItemClickListener,
    private val deleteListener: ItemClickListener
) : RecyclerView.Adapter<ItemAdapter.ItemHolder>() {

    // latest download progress broadcast per item id
    private val progress = HashMap<String, Int>()

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.storage_item_name_txt)
        val size: TextView = view.findViewById(R.id.storage_item_size_txt)
        val progressBar: ProgressBar = view.findViewById(R.id.storage_item_progress)
        val deleteButton: Button = view.findViewById(R.id.storage_item_delete_btn)
    }

    /**
     * The value is only stored. A row shows it when it is next bound, so the bar moves only after
     * a change notification.
     */
    fun updateProgress(id: String, progress: Int) {
        this.progress[id] = progress
    }

    /** Deletes the item in the row, as its delete button does (the list's swipe). */
    fun deleteItem(holder: RecyclerView.ViewHolder) {
        // adapterPosition is read at swipe time, not bind time, so the current row is named even
        // after the list changed. It is -1 once the row has left the adapter.
        deleteListener.onItemClick(holder.itemView, holder.adapterPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.manage_storage_item, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val item = items[position]!!
        holder.name.text = item.name
        holder.size.text = ManageStorageActivity.formatSize(item.getDownloadedSize(activity), false)
        // A queued item shows the bar too, at 0 until its first progress broadcast.
        val loading = item.getDownloadState() == DownloadState.DOWNLOADING || item.getDownloadState() == DownloadState.QUEUED
        holder.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        holder.progressBar.progress = progress[item.id] ?: 0
        // Both listeners read adapterPosition at tap time, for the same reason as deleteItem.
        holder.itemView.setOnClickListener { openListener.onItemClick(it, holder.adapterPosition) }
        holder.deleteButton.setOnClickListener { deleteListener.onItemClick(it, holder.adapterPosition) }
    }
}
