/*
 * Binds each StoredNotification of the list given, in its order, to a notification_item row. Views
 * are looked up on every bind rather than kept in the holder.
 */
package notification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.R

/** The stored push notifications: each message and the time it arrived. */
class NotificationAdapter(
    private val notifications: ArrayList<StoredNotification>,
    private val context: Context
) : RecyclerView.Adapter<NotificationAdapter.NoteHolder>() {

    class NoteHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = notifications.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteHolder =
        NoteHolder(LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false))

    override fun onBindViewHolder(holder: NoteHolder, position: Int) {
        val note = notifications[position]
        holder.itemView.findViewById<TextView>(R.id.detail_text).text = note.message
        // createdAt is a stored string and is shown as is, with no date formatting.
        holder.itemView.findViewById<TextView>(R.id.date_txt).text = note.createdAt
    }
}
