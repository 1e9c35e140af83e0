/*
 * Lists stored notifications in a vertical RecyclerView with dividers, in the reverse of the order
 * the store returns them. The hosting activity must be a BaseActivity, which supplies the store
 * and translates the title text. onViewCreated builds the adapter over the shared notifications
 * list and attaches a change listener to a store query. On each change, and on each onResume, that
 * list is refilled in place and the adapter is told to redraw.
 */
package com.obvotec.agylia.agylia.HomeActivity.NotificationFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.RealmStore
import com.obvotec.agylia.agylia.ResourceIds
import io.realm.RealmResults
import notification.NotificationAdapter
import notification.StoredNotification

class NotificationFragment : Fragment() {
    /**
     * Held in a field so the query results carrying the change listener stay referenced while the
     * fragment lives.
     */
    lateinit var storedNotifications: RealmResults<StoredNotification>

    private var repository: RealmStore? = null
    /**
     * Passed to the adapter by reference, so it is only ever cleared and refilled, never replaced.
     */
    private val notifications = ArrayList<StoredNotification>()
    private var adapter: NotificationAdapter? = null

    /**
     * The results argument is not read; the list is fetched again from the store instead.
     */
    private fun refreshNotifications(results: RealmResults<StoredNotification>) {
        notifications.clear()
        notifications.addAll(repository!!.getNotifications())
        // Reverses in place, so with stored items A, B, C the screen shows C, B, A.
        notifications.reverse()
        adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.M, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        repository = (activity as BaseActivity).getRealmStore()
        notifications.clear()
        notifications.addAll(repository!!.getNotifications())
        notifications.reverse()
        // The adapter is null only if this runs before onViewCreated, and the safe call then skips
        // the redraw.
        adapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        repository = (activity as BaseActivity).getRealmStore()
        storedNotifications = repository?.getNotificationsQuery()!!
        // Reload the list whenever the stored notifications change
        storedNotifications.addChangeListener { notifications ->
            refreshNotifications(notifications)
        }

        val recyclerView = view.findViewById<RecyclerView>(ResourceIds.T1)
        val linearLayoutManager = LinearLayoutManager(context)
        recyclerView.setLayoutManager(linearLayoutManager)
        val dividerItemDecoration = DividerItemDecoration(recyclerView.context, linearLayoutManager.orientation)
        recyclerView.addItemDecoration(dividerItemDecoration)
        adapter = NotificationAdapter(notifications, requireContext())
        recyclerView.setAdapter(adapter)

        val title = view.findViewById<TextView>(ResourceIds.e3)
        // The title text from the layout is used as the lookup key for translation.
        title.text = (activity as BaseActivity).translate(title.text.toString())
    }
}
