/*
 * Shows the download progress of one catalogue item and leaves the screen when the download
 * finishes or the user taps done. The item is looked up from the activity's store in onCreateView,
 * and the view is bound and tinted in onViewCreated. While the fragment is started, a local
 * broadcast receiver forwards matching status broadcasts to updateProgress, which moves the bar
 * and pops back once progress reaches 100.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.download.ColorParser
import app.download.DownloadManager
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds

class DownloadItemFragment : Fragment() {

    var catalogueItem: CatalogueItem? = null
        private set
    lateinit var progressUpdateReceiver: BroadcastReceiver
    lateinit var progressBar: ProgressBar
    /**
     * Set after the first completion so that repeated 100% broadcasts do not press back again, and
     * cleared in onStart.
     */
    private var completed: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutIds.fragment_download_item, container, false)

        val catalogueItemId: String = this.arguments!!.getSerializable(CATALOGUE_ITEM_ID_KEY) as String

        val store = (activity as BaseActivity).realmStore
        catalogueItem = store!!.getCatalogueItem(catalogueItemId)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // A new receiver is made on each start. onStop unregisters this same instance, so
        // registration stays paired and updates arrive only while the fragment is started.
        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val itemId = intent.getStringExtra("id")
                // Ids are matched ignoring case. A broadcast without an id compares false and is
                // dropped, and one without a progress extra counts as 0.
                if (itemId.equals(catalogueItem!!.id!!, ignoreCase = true))
                    this@DownloadItemFragment.updateProgress(intent.getIntExtra("progress", 0))
            }
        }

        val filter = IntentFilter()
        filter.addAction(DownloadManager.Companion.getStatusAction())
        LocalBroadcastManager.getInstance(context!!).registerReceiver(progressUpdateReceiver, filter)
        completed = false
    }

    override fun onStop() {
        super.onStop()

        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressUpdateReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val doneButton = view.findViewById<TextView>(ResourceIds.doneButton)
        val titleTextView = view.findViewById<TextView>(ResourceIds.downloadTitle)
        progressBar = view.findViewById<ProgressBar>(ResourceIds.progressBar)

        val theme = (activity as BaseActivity).agyliaApplication.loadTheme()
        val colour: String? = theme?.primaryColor

        titleTextView.text = catalogueItem!!.name
        // The theme's primary colour must be present. SRC_IN replaces the bar's colour while
        // keeping its shape.
        progressBar.progressDrawable.setColorFilter(ColorParser.INSTANCE.parseColor(colour!!), PorterDuff.Mode.SRC_IN)

        doneButton.setOnClickListener { v ->  onDownloadClick(v) }
    }

    /**
     * The done button drops the item from the download manager and then leaves the screen.
     */
    private fun onDownloadClick(view: View) {
        (activity as BaseActivity).agyliaApplication.downloadManager.removeItem(catalogueItem!!)
        (activity as BaseActivity).onBackPressed()
    }

    fun updateProgress(progress: Int) {
        progressBar.progress = progress

        // Example: if progress 100 arrives twice, the first call sets the bar, flags a refresh and
        // goes back, and the second call only sets the bar.
        if (progress >= 100 && !completed) {
            // the item screen behind this one reloads the item, now downloaded, when resumed
            (activity as BaseActivity).setRefreshPending(true)
            (activity as BaseActivity).onBackPressed()
            completed = true
        }
    }

    companion object DownloadItemCompanion {
        private const val CATALOGUE_ITEM_ID_KEY = "catalogueItemId"
    }
}
