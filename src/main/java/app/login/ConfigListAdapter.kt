package app.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the stored documents named in a folder's order.txt (legal-info on the login and register
 * forms, user-info on the account page); a tap opens the entry's document.
 */
class ConfigListAdapter(private val controller: LoginController, private val entries: ArrayList<String>, private val baseFolder: String = "legal-info")
    : RecyclerView.Adapter<ConfigListAdapter.EntryViewHolder>() {

    /**
     * Rows use the platform's simple_list_item_1, whose single text view is text1.
     */
    class EntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        return EntryViewHolder(view)
    }

    override fun onBindViewHolder(holder: EntryViewHolder, position: Int) {
        val entry = entries[position]
        holder.title.text = entry
        // The entry is passed as listed and opened under baseFolder in the files folder.
        // baseFolder is legal-info unless the caller names another.
        holder.itemView.setOnClickListener { controller.openStoredFile(baseFolder, entry) }
    }

    override fun getItemCount() = entries.size
}
