/*
 * Binds one row per session, in the order of the list given. Each bind formats the session's start
 * and end, and joins its status with the learner's enrolment status. A tap passes the session's id
 * to the owning event fragment's showEnrolDialog.
 */
package enrol

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.Data.Catalogue.Session
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.EventItemFragment
import com.obvotec.agylia.agylia.R
import java.text.DateFormat

/**
 * An event's sessions: dates, status and the learner's enrolment. A tap asks the event screen to
 * confirm enrolling in or leaving the session.
 */
class SessionsAdapter(private val fragment: EventItemFragment, private val sessions: List<Session>) :
    RecyclerView.Adapter<SessionsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dates: TextView = view.findViewById(R.id.sessionDates)
        val status: TextView = view.findViewById(R.id.sessionStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.session_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val session = sessions[position]
        // Medium date with short time, in the default locale.
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        // A missing start or end is dropped before joining. One date then shows alone with no
        // dash, and with neither date the text is blank.
        holder.dates.text = listOfNotNull(session.startDate, session.endDate).joinToString(" - ") { format.format(it) }
        // The same rule applies here: with both values set they are joined by a middle dot, with
        // one it shows alone, and with neither the text is blank.
        holder.status.text = listOfNotNull(session.status, session.enrolStatus).joinToString(" · ")
        holder.itemView.setOnClickListener { fragment.showEnrolDialog(session.id) }
    }

    override fun getItemCount(): Int {
        return sessions.size
    }
}
