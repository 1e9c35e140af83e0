/*
 * Shows the landing screen for one catalogue item, found by the id in the fragment arguments, and
 * runs its enrolment, like, bookmark, attachment and download controls. onCreateView loads the
 * item from the realm store, and onViewCreated wires the views and sets their first state. onStart
 * and onStop attach and detach a live realm query and a local broadcast receiver, which feed title
 * changes and download progress back into the screen. Enrol and cancel calls go through ApiClient
 * and, on success, change the action button and ask HomeActivity to refresh the catalogue.
 * updateDownloadState turns the item's download state, its enrolment values and the
 * downloadControlsEnabled flag into the visibility of the download button and progress bar.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response as VolleyResponse
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentSheet
import com.obvotec.agylia.agylia.CustomUi.AttachmentsHost
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Vimeo
import com.obvotec.agylia.agylia.Data.VimeoFile
import com.obvotec.agylia.agylia.DrawableRes
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import com.squareup.picasso.Picasso
import app.download.DeleteFileTask
import app.download.DownloadListener
import app.download.DownloadManager
import app.download.DownloadState
import download.VimeoDownloadTask
import io.noties.markwon.Markwon
import io.realm.RealmChangeListener
import io.realm.RealmResults
import network.VimeoRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Acts as the host for the attachment sheet (setControlsEnabled) and as a download listener
 * (onDownloadStart, onProgress, onFinish). Most members dereference catalogueItem and the view
 * fields with !!, so they may run only after onCreateView and onViewCreated have filled them.
 */
class FileLandingFragment: Fragment(), AttachmentsHost, DownloadListener {
    /**
     * Read from the realm store in onCreateView and replaced by updateTitle when the live query
     * reports a change; nearly every method below assumes it is non-null.
     */
    private var catalogueItem: CatalogueItem? = null
    private var titleView: TextView? = null
    /**
     * Assigned only in onViewCreated; the enrol and cancel callbacks check it for null because
     * they can answer after the view is gone.
     */
    var actionButton: TextView? = null
        private set
    private var bookmarkButton: ImageView? = null
    private var likeButton: ImageView? = null
    /**
     * Set by a successful attachments load, cleared by a failed one or by
     * setAttachmentsAvailableFlag; setControlsEnabled(true) reads it to decide whether the
     * attachments button comes back.
     */
    private var attachmentsAvailable: Boolean = false
    /**
     * Created in onCreateView, filled by loadAttachments and shown by showAttachments.
     */
    var attachmentsSheet: AttachmentSheet? = null
        private set
    private var downloadButton: ImageView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Cleared by buildEnrolmentLabel for a not-enrolled item whose mode is not one of the three
     * auto modes, set again by a successful enrol; it chooses between the two main branches of
     * updateDownloadState.
     */
    private var downloadControlsEnabled: Boolean = true
    /**
     * liked and bookmarked mirror the icons: read from stored preferences by the refresh methods
     * and flipped by the click handlers.
     */
    private var liked = false
    private var bookmarked = false
    /**
     * Assigned in onStart and unregistered in onStop, so it relies on the lifecycle running
     * onStart before onStop.
     */
    lateinit var progressUpdateReceiver: BroadcastReceiver

    /**
     * Holds the live query built in onStart; kept as a field so onStop can remove its listeners.
     */
    private var catalogueResults: RealmResults<CatalogueItem>? = null

    /**
     * Runs each time the async query loads or the matching realm row changes.
     */
    private val catalogueChangeListener =
        RealmChangeListener<RealmResults<CatalogueItem>> { results ->
            updateTitle(results)
        }

    /**
     * Only the first result is used; the query is limited to one row by primary key. An empty
     * result (row not loaded yet or missing) leaves the screen unchanged. The cast needs the host
     * activity to be a BaseActivity.
     */
    private fun updateTitle(results: RealmResults<CatalogueItem>) {
        if (results.size > 0) {
            val catalogueItem = results.first()
            // a catalogue refresh (after an enrolment) stores the items anew: the screen uses the new one
            this.catalogueItem = catalogueItem
            this.titleView!!.text = catalogueItem!!.title
            val activity = this.activity as BaseActivity
            activity.translateTextView(titleView!!)
        }
    }

    /**
     * The two modes enrol at once; every mode, those two included, then reopens the item through
     * the controller. enrol answers asynchronously, so the reopen is requested before the
     * enrolment result arrives.
     */
    private fun onEnrolmentModeClicked(enrolmentMode: String, view: View) {
        when (enrolmentMode) {
            "RequiredWithoutSelfEnrolment",
            "RequiredWithNoApproval" -> this.enrol()
            else -> {}
        }
        val activity = this.activity as HomeActivity
        val homeActivityController = activity.getHomeActivityController()
        homeActivityController.openCatalogueItem(this.catalogueItem!!, true)
    }

    private fun onEnrolClicked(view: View) {
        this.enrol()
    }

    private fun onCancelEnrolmentClicked(view: View) {
        this.cancelEnrolment()
    }

    /**
     * Asks the API for the item's attachments and shows a counted button when any come back.
     * Example: 1 gives "1 attachment", 3 gives "3 attachments". A successful but empty or null
     * body leaves the button and the flag as they were.
     */
    private fun loadAttachments() {
        val activity = this.activity as HomeActivity
        val application = activity.getAgyliaApplication()
        val apiClient = ApiClient(application)

        apiClient.getAttachments(this.catalogueItem!!.id, object:
            Callback<List<Attachment>?> {

            override fun onResponse(
                call: Call<List<Attachment>?>,
                response: Response<List<Attachment>?>
            ) {
                if (response.isSuccessful) {
                    val attachments = response.body()
                    if (attachments != null && attachments.isNotEmpty()) {
                        // The fragment's view may be gone when the answer arrives, so the button
                        // lookup goes through the nullable view.
                        val attachmentButton: TextView? =
                            this@FileLandingFragment.view?.findViewById(ResourceIds.attachments_button)
                        if (attachmentButton != null) {
                            attachmentButton.visibility = View.VISIBLE
                            val pluralPostfix = if (attachments.size > 1) " attachments" else " attachment"
                            attachmentButton.text = "${attachments.size}$pluralPostfix"
                            attachmentButton.setOnClickListener { showAttachments(it) }
                        } else {
                            Log.w(TAG, "Received attachments but no button")
                        }
                        // This flag lets setControlsEnabled(true) bring the attachments
                        // button back after it was hidden.
                        this@FileLandingFragment.attachmentsAvailable = true

                        // The sheet receives the list together with the item id; it was created in
                        // onCreateView, so this branch normally finds it.
                        val attachmentsSheet = this@FileLandingFragment.attachmentsSheet
                        if (attachmentsSheet != null && catalogueItem != null) {
                            attachmentsSheet.setAttachments(attachments, catalogueItem!!.id)
                        } else {
                            Log.w(TAG, "Received attachments but no bottom sheet")
                        }
                    }
                } else {
                    // A non-success HTTP status hides the button but leaves attachmentsAvailable
                    // unchanged.
                    Log.w(TAG, "Error getting attachments")
                    val attachmentButton: TextView? =
                        this@FileLandingFragment.view?.findViewById(ResourceIds.attachments_button)
                    if (attachmentButton != null) {
                        attachmentButton.visibility = View.INVISIBLE
                    }
                }
            }

            override fun onFailure(call: Call<List<Attachment>?>, t: Throwable) {
                // A failure arriving after the fragment's view is gone has nothing to hide, as the
                // success path checks view for null.
                this@FileLandingFragment.view ?: return
                requireView().findViewById<TextView>(ResourceIds.attachments_button).visibility =
                    View.INVISIBLE
                this@FileLandingFragment.attachmentsAvailable = false
            }

        })

    }

    /**
     * Reachable only through the attachments button, which is shown after the sheet has its
     * attachments; the sheet shows on the activity's fragment manager.
     */
    private fun showAttachments(view: View) {
        this.attachmentsSheet!!.show((this.activity as BaseActivity).supportFragmentManager,
            "ModalBottomSheet")
    }

    /**
     * Scans the stored likes for entries of this item; each match overwrites liked and the icon,
     * so the last matching entry wins. With no match, liked stays false and the icon stays as laid
     * out. The stored list must be non-null because of the !!.
     */
    private fun refreshLikeState() {
        val likes = this.preferencesController.getFromLocalPrefs("likes")!!

        for (i in 0 until likes.size) {
            val like = likes[i]
            if (like.item == catalogueItem!!.id) {
                liked = !like.isDeleted

                if (liked) {
                    likeButton!!.setImageResource(DrawableRes.ic_like_filled)
                } else {
                    likeButton!!.setImageResource(DrawableRes.ic_like)
                }
            }
        }
    }

    /**
     * Works like refreshLikeState on the stored bookmarks list: the last entry for this item
     * decides bookmarked and the icon.
     */
    private fun refreshBookmarkState() {
        val bookmarks = this.preferencesController.getFromLocalPrefs("bookmarks")!!

        for (i in 0 until bookmarks.size) {
            val bookmark = bookmarks[i]
            if (bookmark.item == catalogueItem!!.id) {
                bookmarked = !bookmark.isDeleted

                if (bookmarked) {
                    bookmarkButton!!.setImageResource(DrawableRes.ic_bookmark_filled)
                } else {
                    bookmarkButton!!.setImageResource(DrawableRes.ic_bookmark)
                }
            }
        }
    }

    /**
     * Set in onCreateView from HomeActivity; the refresh and click methods use it afterwards.
     */
    private lateinit var preferencesController: PreferencesController

    /**
     * Flips the icon and liked first, then stores one entry built from the item id, the current
     * UTC time and !liked, so unliking stores true and liking stores false, the same negation
     * refreshLikeState reads back.
     */
    private fun onLikeClicked(view: View) {
        val tz = TimeZone.getTimeZone("UTC")
        val preferenceValue: PreferencesController.PreferencesValue
        // The pattern gives year-month-day, a literal T, hours-minutes-seconds and a literal Z;
        // the UTC zone set next makes that Z match the time shown.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        df.timeZone = tz
        val nowAsISO: String = df.format(Date())

        if (liked) {
            likeButton!!.setImageResource(DrawableRes.ic_like)
            liked = false
        } else {
            likeButton!!.setImageResource(DrawableRes.ic_like_filled)
            liked = true
        }


        preferenceValue = PreferencesController.PreferencesValue(catalogueItem!!.id, nowAsISO, !liked)
        preferencesController.addSinglePref("likes", preferenceValue);
    }

    /**
     * Same flow as onLikeClicked: both branches build the entry after the flip, so the third
     * argument is true when a bookmark is removed and false when one is added.
     */
    private fun onBookmarkClicked(view: View) {
        val tz = TimeZone.getTimeZone("UTC")
        val preferenceValue: PreferencesController.PreferencesValue
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        df.timeZone = tz
        val nowAsISO: String = df.format(Date())

        if (bookmarked) {
            bookmarkButton!!.setImageResource(DrawableRes.ic_bookmark)
            bookmarked = false
            preferenceValue = PreferencesController.PreferencesValue(catalogueItem!!.id, nowAsISO, !bookmarked)
        } else {
            bookmarkButton!!.setImageResource(DrawableRes.ic_bookmark_filled)
            bookmarked = true
            preferenceValue = PreferencesController.PreferencesValue(catalogueItem!!.id, nowAsISO, !bookmarked)
        }

        preferencesController.addSinglePref("bookmarks", preferenceValue);
    }

    private fun onBackClicked(view: View) {
        this.requireActivity().onBackPressed()
    }

    /**
     * Hides the download button, then for an accessible item that is enrolled or in one of the
     * isEnrolmentRequired modes starts, resumes nothing, or deletes a download depending on state.
     * A Vimeo link in DEFAULT state also fetches the video's description from the Vimeo API and
     * starts a VimeoDownloadTask from it.
     */
    private fun onDownloadClicked(downloadPath: String, view: View) {
        fun onVimeoError(error: VolleyError) {
        }

        fun compareFileSizes(f1: VimeoFile, f2: VimeoFile): Int {
            return f1.size.compareTo(f2.size)
        }

        // Sorts the described files by size in ascending order, so file[0] is the smallest.
        // Example: sizes 900, 300 and 600 pick the 300 one. The file is saved as "<vimeoId>.mp4"
        // under the item's local path.
        fun startVimeoDownload(downloadManager: DownloadManager, vimeoId: String, vimeoMetadata: Vimeo) {
            vimeoMetadata.file.sortWith(Comparator{ f1, f2 -> compareFileSizes(f1, f2) })
            // a description arriving after the learner left the screen starts nothing
            val context = this.context ?: return
            val downloadTask = VimeoDownloadTask(
                downloadManager,
                context,
                this.catalogueItem!!,
                "$vimeoId.mp4",
                "${vimeoMetadata.file[0].link}",
                vimeoId,
                this
            )
            downloadTask.execute(this.catalogueItem!!.getLocalPath(this.context!!))
        }


        // The button stays hidden until updateDownloadState or a progress broadcast redraws it.
        this.downloadButton!!.visibility = View.INVISIBLE
        val app = (activity as HomeActivity).getAgyliaApplication()
        // Only an item the scope lets the learner use (paid, in an e-commerce scope) is downloaded.
        if (this.catalogueItem!!.isAccessibleTo(app)) {
            val downloadMgr = (activity as BaseActivity).agyliaApplication.downloadManager
            Log.v("DOWNLOAD SEARCH", this.catalogueItem!!.debugName)
            if (this.catalogueItem!!.enrolmentStatus == "Enrolled" || isEnrolmentRequired()) {
                val header = HashMap<String, String>()
                // The Vimeo token from the current scope goes in as a bearer Authorization header;
                // scope must be non-null here.
                header["Authorization"] = "bearer " + (this.activity as HomeActivity)
                    .agyliaApplication.scope!!.vimeoToken
                if (this.catalogueItem!!.url.length > 0) {
                    if (this.catalogueItem!!.downloadState == DownloadState.DEFAULT) {
                        // The id follows the last "video/" of the URL, for example
                        // https://player.vimeo.com/video/1001 gives 1001.
                        val vimeoId = this.catalogueItem!!.url.substringAfterLast("video/")
                        if (this.catalogueItem!!.type == "link" &&
                            this.catalogueItem!!.url.contains("vimeo")) {
                            val vimeoRequest = VimeoRequest(
                                "https://api.vimeo.com/videos/$vimeoId",
                                Vimeo::class.java,
                                header,
                                VolleyResponse.Listener { response: Vimeo ->
                                    startVimeoDownload(downloadMgr, vimeoId, response)
                                }, VolleyResponse.ErrorListener { error: VolleyError ->
                                    onVimeoError(error)
                                })

                            // Each click builds a new Volley queue on the fragment's context for
                            // this one request.
                            Volley.newRequestQueue(context).add(vimeoRequest)
                        }
                    }
                }

                // DEFAULT enqueues the item and redraws the controls with 0 progress; DOWNLOADED
                // deletes the file at downloadPath; queued, downloading or processing items do
                // nothing further, so the button stays hidden.
                if (this.catalogueItem!!.downloadState == DownloadState.DEFAULT) {
                    downloadMgr.enqueue(this.catalogueItem!!, false)
                    updateDownloadState(0)
                } else {
                    val state = this.catalogueItem!!.downloadStateName
                    if (state == DownloadState.DOWNLOADED.toString()) {
                        val deleteTask = DeleteFileTask(requireContext())
                        deleteTask.execute(downloadPath, catalogueItem)
                    }
                }
            }
        }
    }

    /**
     * True only for the three enrolment modes listed; any other mode gives false. mediaType is
     * read but not used in the result.
     */
    fun isEnrolmentRequired(): Boolean {
        val mediaType = this.catalogueItem!!.mediaType
        val enrolmentMode = this.catalogueItem!!.enrolmentMode

        return when (enrolmentMode) {
            "RequiredWithNoApproval",
            "RequiredWithoutSelfEnrolment",
            "NotRequired" -> true
            else -> false
        }
    }

    /**
     * Hands the activity and this fragment to the item's purchase flow; onViewCreated calls it
     * after disabling the controls.
     */
    fun startPurchase() {
        this.catalogueItem!!.purchase(this.activity as BaseActivity, this);
    }

    /**
     * Does nothing when the user is not signed in. The enrolment reference joins scope host, item
     * id and profile ref with colons, for example host "h", id "42", ref "r" give "h:42:r"; scope
     * and userProfile must be non-null.
     */
    fun enrol() {
        val activity = this.activity as HomeActivity

        if (activity.getAgyliaApplication().userProfileService.isSignedIn()) {
            val application = activity.getAgyliaApplication()
            val apiClient = ApiClient(application)

            val enrolmentRef = activity.getAgyliaApplication().scope!!.host + ":" + this.catalogueItem!!.id + ":" + activity.getAgyliaApplication().userProfile!!.ref

            apiClient.enrolUser(activity.getAgyliaApplication().userProfile!!.username, enrolmentRef,
                object: Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // a screen the learner has left has nothing to update
                    this@FileLandingFragment.activity ?: return
                    // On success the button turns into Cancel wired to cancelEnrolment, the
                    // download controls are re-enabled and the catalogue is refreshed; a
                    // non-success status changes nothing.
                    if (response.isSuccessful) {
                        if (this@FileLandingFragment.actionButton != null) {
                            this@FileLandingFragment.actionButton!!.text = "Cancel"
                            this@FileLandingFragment.actionButton!!.setOnClickListener {
                                this@FileLandingFragment.cancelEnrolment() }
                        }
                        // enrolled now: the download controls follow the download state again
                        this@FileLandingFragment.downloadControlsEnabled = true
                        val activity = this@FileLandingFragment.activity as HomeActivity
                        activity.refreshCatalogue()
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // no answer: the button stays as it was, to be tapped again
                }
            })
        }

    }

    // Sets up the action button for the item's enrolment state and returns its label.
    fun buildEnrolmentLabel(current: String): String {
        // Example: mode "RequiredWithAdminApprover" with status "NotEnrolled" hides the download
        // button, disables the download controls and returns the label unchanged. Any other
        // outside mode with "NotEnrolled" sets the title to "Not enrolled" and returns "Enrol". A
        // status other than "NotEnrolled" or "Enrolled" returns the cancel label. The three listed
        // modes, or "Enrolled", show the download button and keep the current label.
        var label = current
        val enrolmentMode = this.catalogueItem!!.enrolmentMode
        val enrolmentStatus = this.catalogueItem!!.enrolmentStatus

        // Default click handler; the branches below replace it for Enrol and cancel.
        this.actionButton!!.setOnClickListener { onEnrolmentModeClicked(enrolmentMode, it) }
        this.downloadButton!!.visibility = View.INVISIBLE
        if (
                !(enrolmentMode in setOf(
                    "RequiredWithNoApproval",
                    "RequiredWithoutSelfEnrolment",
                    "NotRequired"
                ))
                && enrolmentStatus != "Enrolled") {
            if (enrolmentStatus == "NotEnrolled") {
                when (enrolmentMode) {
                    "RequiredWithAdminApprover" -> {
                        this.downloadButton!!.visibility = View.INVISIBLE
                         this.downloadControlsEnabled = false
                    }
                    else -> {
                        this.downloadButton!!.visibility = View.INVISIBLE
                        this.downloadControlsEnabled = false
                        titleView!!.text = "Not enrolled"
                        actionButton!!.setOnClickListener { onEnrolClicked(it) }
                        label = "Enrol"
                    }
                }
            } else {
                this.downloadButton!!.visibility = View.VISIBLE
                this.actionButton!!.setOnClickListener { onCancelEnrolmentClicked(it) }
                label = " Cancel enrolment"
            }
        } else {
            this.downloadButton!!.visibility = View.VISIBLE
        }
        return label
    }

    /**
     * Writes DEFAULT back to the item and redraws the controls as if no progress had been made.
     */
    fun resetDownload() {
        this.catalogueItem!!.setDownloadState(DownloadState.DEFAULT.toString())
        this.updateDownloadState(0)
    }

    /**
     * Cuts the text into 60-character segments and appends them in order. Example: 130 characters
     * give segments of 60, 60 and 10.
     */
    fun wrapText(text: String): String {
        var result = ""
        val segmentSize = 60
        var remaining: String = text
        while (remaining.length > segmentSize) {
            val currentSegment = remaining.substring(0, segmentSize)
            result += currentSegment
            // Remove the values for the current segment from remaining
            remaining = remaining.substring(segmentSize)
        }
        val lastSegment = remaining.substring(0)
        result += lastSegment
        return result
    }

    /**
     * Lets code outside the fragment set the flag that setControlsEnabled(true) reads.
     */
    fun setAttachmentsAvailableFlag(value: Boolean) {
        this.attachmentsAvailable = value
    }

    /**
     * Builds the same host:id:ref reference as enrol and asks the API to remove it; scope and
     * userProfile must be non-null. On success the button turns back into Enrol and the catalogue
     * is refreshed; downloadControlsEnabled is left as it is.
     */
    fun cancelEnrolment() {
        val activity = this.activity as HomeActivity
        val application = activity.getAgyliaApplication()
        val apiClient = ApiClient(application)

        val enrolmentRef = activity.getAgyliaApplication().scope!!.host + ":" + this.catalogueItem!!.id + ":" + activity.getAgyliaApplication().userProfile!!.ref

        apiClient.unenrolUser(activity.getAgyliaApplication().userProfile!!.username, enrolmentRef,
            object: Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                this@FileLandingFragment.activity ?: return
                if (response.isSuccessful) {
                    if (this@FileLandingFragment.actionButton != null) {
                        this@FileLandingFragment.actionButton!!.text = "Enrol"
                        this@FileLandingFragment.actionButton!!.setOnClickListener {
                            this@FileLandingFragment.enrol() }
                    }
                    val activity = this@FileLandingFragment.activity as HomeActivity
                    activity.refreshCatalogue()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                // no answer: the button stays as it was, to be tapped again
            }
        })
    }

    /**
     * Does nothing without a context. Disabling hides the download and attachments buttons and
     * greys out and disables the action button. Enabling brings attachments back only when
     * attachmentsAvailable is set, restores the plain rounded_button background without the theme
     * tint onViewCreated applies, and shows the download button for non-link items.
     */
    override fun setControlsEnabled(enabled: Boolean) {
        if (this.context != null) {
            if (!enabled) {
                this.downloadButton!!.visibility = View.INVISIBLE
                requireView().findViewById<TextView>(ResourceIds.attachments_button).visibility = View.INVISIBLE
                var shape1 = resources.getDrawable(DrawableRes.disabled_rounded_button).mutate()
                actionButton!!.background = shape1
                actionButton!!.isEnabled = false
            } else {
                if (this.attachmentsAvailable)
                    requireView().findViewById<TextView>(ResourceIds.attachments_button).visibility =
                        View.VISIBLE

                var shape2 = resources.getDrawable(DrawableRes.rounded_button).mutate()
                actionButton!!.background = shape2
                actionButton!!.isEnabled = true
                if (this.catalogueItem!!.type != "link") {
                    this.downloadButton!!.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDownloadStart() {}

    /**
     * Looks the text up by its lowercase form in the default locale; a hit replaces the text, a
     * miss keeps it and logs it.
     */
    fun translateView(view: TextView) {
        val activityContext = this@FileLandingFragment.context!!
        val application = activityContext.applicationContext as AgyliaApplication
        val translations = application.translations
        if (translations.containsKey(view.text.toString().lowercase(Locale.getDefault()))) {
            view.text = application.translations.getValue(view.text.toString().lowercase(Locale.getDefault()))
        } else {
            Log.v("TRANSLATION_MISSING", view.text.toString())
        }
    }

    companion object {
        private const val TAG = "FileLandingFragment"
        /**
         * Argument key read by onCreateView and onStart; its value must be a String item id.
         */
        private const val KEY_CATALOGUE_ITEM_ID = "catalogueItemId"
    }

    /**
     * Sets the download button and progress bar from the item's state. Example: an enrolled video
     * item on player.vimeo, DOWNLOADING at 45 with controls enabled shows the bar at 45 and hides
     * the button; with status "NotEnrolled" the enrolment check further down hides the button as
     * well. For links the final block decides the button visibility regardless of what came
     * before.
     */
    fun updateDownloadState(progressSize: Int) {
        if (downloadControlsEnabled) {
            // A video item whose URL is not a player.vimeo one never shows the download button
            // here.
            if ((this.catalogueItem!!.type == CatalogueItem.Companion.getVideoType()) && !this.catalogueItem!!.url.contains(
                    "player.vimeo")) {
                this.downloadButton!!.visibility = View.INVISIBLE
            } else {
                // A progress of 100 or more counts as done even before the stored state says
                // DOWNLOADED; onFinish relies on this.
                if (this.catalogueItem!!.downloadState == DownloadState.DOWNLOADED ||
                    progressSize >= 100) {
                    progressBar!!.visibility = View.INVISIBLE
                    var defaultDownload = context!!.resources.getDrawable(DrawableRes.ic_download_done)
                    this.downloadButton!!.background = defaultDownload
                    this.downloadButton!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.INVISIBLE
                } else {
                    var defaultDownload: Drawable
                    when (this.catalogueItem!!.downloadState) {
                        DownloadState.QUEUED -> {
                            defaultDownload = context!!.resources.getDrawable(DrawableRes.ic_download_queued)
                            this.downloadButton!!.background = defaultDownload
                            progressBar!!.visibility = View.INVISIBLE
                            this.downloadButton!!.visibility = View.VISIBLE
                        }
                        DownloadState.DOWNLOADING,
                        DownloadState.PROCESSING -> {
                            this.downloadButton!!.visibility = View.INVISIBLE
                            progressBar!!.visibility = View.VISIBLE
                            progressBar!!.progress = progressSize
                            progressBar!!.max = 100
                        }
                        else -> {
                            defaultDownload = context!!.resources.getDrawable(DrawableRes.ic_download)
                            this.downloadButton!!.background = defaultDownload
                            progressBar!!.visibility = View.INVISIBLE
                            this.downloadButton!!.visibility = View.VISIBLE
                        }
                    }
                }
            }
            // The button survives only when the status is "Enrolled" or "NotRequired" and the mode
            // is one of the three isEnrolmentRequired modes; either check failing hides it.
            if (this.catalogueItem!!.enrolmentStatus != "Enrolled" &&
                this.catalogueItem!!.enrolmentStatus != "NotRequired") {
                this.downloadButton!!.visibility = View.INVISIBLE
            } else if (!this.isEnrolmentRequired()) {
                this.downloadButton!!.visibility = View.INVISIBLE
            }
        } else {
            // With controls disabled only the button's visibility is set: shown when enrolled or
            // in one of the three modes, with no icon or progress change.
            this.downloadButton!!.visibility = View.INVISIBLE
            if (this.catalogueItem!!.enrolmentStatus == "Enrolled" ||
                    this.isEnrolmentRequired()) {
                this.downloadButton!!.visibility = View.VISIBLE
            }
        }
        // Runs after both branches, so for links it overrides every visibility set above.
        if (this.catalogueItem!!.type == "link") {
            this.downloadButton!!.visibility = View.INVISIBLE
            // Decide if it's external or vimeo.
            if (this.catalogueItem!!.url.contains("vimeo")) {
                if (this.catalogueItem!!.downloadState == DownloadState.DOWNLOADING) {
                    // A download is in progress, don't mess with it.
                    this.downloadButton!!.visibility = View.INVISIBLE
                } else {
                    this.downloadButton!!.visibility = View.VISIBLE
                }
            } else {
                // non vimeo external link, no download necessary.
                this.downloadButton!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Progress reported after the fragment has left its context is dropped.
     */
    override fun onProgress(progress: Int) {
        context ?: return
        updateDownloadState(progress)
    }

    override fun onFinish() {
        // A download going on after the learner left the screen has nothing to show.
        context ?: return
        // Passing 100 forces the completed branch. The lines after it then show the done icon
        // again and collapse the bar with GONE.
        updateDownloadState(100)
        var defaultDownload = context!!.resources.getDrawable(DrawableRes.ic_download_done)
        this.downloadButton!!.background = defaultDownload
        progressBar!!.visibility = View.GONE
        this.downloadButton!!.visibility = View.VISIBLE
    }

    /**
     * requireArguments throws when the fragment was created without arguments; the id must be a
     * String. The item, attachment sheet and preferences controller are set here so onViewCreated
     * can use them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.fragment_file_landing, container, false)
        val catalogueItemId = requireArguments().getSerializable(KEY_CATALOGUE_ITEM_ID) as String

        this.catalogueItem =
            (activity as BaseActivity).realmStore!!
                .getCatalogueItem(catalogueItemId)

        this.attachmentsSheet = AttachmentSheet()

        this.preferencesController = (activity as HomeActivity).getPreferencesController()!!

        return view
    }

    /**
     * Cancels the header image load tagged in onViewCreated so it does not finish into a destroyed
     * screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        Picasso.get().cancelTag("LANDING_IMAGE")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * When HomeActivity has a refresh pending, the flag is cleared first, the item's state is
     * refreshed and the item is reopened. The title is then reset and translated on every resume.
     */
    override fun onResume() {
        super.onResume()
        // Check if we need to refresh the state of the catalogue item
        if ((this.activity as HomeActivity).isRefreshPending()) {
            (this.activity as HomeActivity).setRefreshPending(false)
            val app = (this.activity as BaseActivity).getAgyliaApplication()
            this.catalogueItem!!.refreshState(app)
            val activity = (this.activity as HomeActivity)
            val controller = activity.getHomeActivityController()
            controller.openCatalogueItem(this.catalogueItem!!, true)
        }
        titleView!!.text = this.catalogueItem!!.title
        if (this.titleView != null && this.catalogueItem != null) {
            this.translateView(titleView!!)
        }
    }

    /**
     * Builds an async query for the single row with this primary key and listens to it, so
     * updateTitle runs once it loads and on later changes. The receiver registered here is removed
     * again in onStop.
     */
    override fun onStart() {
        super.onStart()
        val catalogueItemId = requireArguments().getSerializable(KEY_CATALOGUE_ITEM_ID) as String

        val realmStore = (this.activity as BaseActivity).realmStore!!
        catalogueResults = realmStore.realm.where<CatalogueItem>(CatalogueItem::class.java)
            .equalTo("primaryKey", catalogueItemId)
            .limit(1)
            .findAllAsync()

        catalogueResults!!.addChangeListener(catalogueChangeListener)

        // Only broadcasts whose "id" extra matches this item, ignoring case, redraw the controls;
        // a missing progress extra counts as 0.
        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "onReceive: Received content update notification")
                val itemIdentifier = intent.getStringExtra("id")
                if (itemIdentifier.equals(catalogueItem!!.id, ignoreCase = true)) {
                    val progress = intent.getIntExtra("progress", 0)
                    updateDownloadState(progress)
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(DownloadManager.Companion.getStatusAction())
        LocalBroadcastManager.getInstance(context!!)
            .registerReceiver(progressUpdateReceiver, filter)
    }

    /**
     * Undoes both registrations from onStart.
     */
    override fun onStop() {
        super.onStop()
        catalogueResults!!.removeAllChangeListeners()

        LocalBroadcastManager.getInstance(context!!)
            .unregisterReceiver(progressUpdateReceiver)
    }

    /**
     * Finds the views, then fills them: buildEnrolmentLabel needs the action, download and title
     * views already found, and the later updateDownloadState call needs the progress bar.
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        Log.i(TAG, "onViewCreated: creating view for item ${this.catalogueItem!!.id} of type: ${this.catalogueItem!!.type}")
        val activity = this@FileLandingFragment.activity as HomeActivity
        val supportActionBar = activity.supportActionBar

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The text at the button will depend on the node configuration/users status.
        this.actionButton = v.findViewById(ResourceIds.action_button)
        this.downloadButton = v.findViewById(ResourceIds.download_button)
        this.progressBar = v.findViewById(ResourceIds.download_progress)

        likeButton = v.findViewById(ResourceIds.like_button)
        // post defers both refreshes to the UI thread's queue, after this method has returned.
        likeButton!!.post { refreshLikeState() }
        bookmarkButton = v.findViewById(ResourceIds.bookmark_button)
        bookmarkButton!!.post { refreshBookmarkState() }

        this.titleView = v.findViewById(ResourceIds.title_text)

        likeButton!!.setOnClickListener { onLikeClicked(it) }
        bookmarkButton!!.setOnClickListener { onBookmarkClicked(it) }

        val activityContext = this@FileLandingFragment.requireActivity()
        // The path under the app's files directory, used only to decide whether to show the done
        // icon for non-link items.
        val downloadPath = activityContext.filesDir.absolutePath + "/" + this.catalogueItem!!.fileName
        val isLink = this.catalogueItem!!.type == "link"
        // player.vimeo links keep their button, other links remove it with GONE, and any other
        // type shows the done icon when its file is already on disk.
        if (isLink && this.catalogueItem!!.url.contains("player.vimeo")) {
            // Vimeo links keep the download button; updateDownloadState decides its icon.

        } else if (this.catalogueItem!!.type == "link" &&
            !this.catalogueItem!!.url.contains("player.vimeo")) {
            this.downloadButton!!.visibility = View.GONE
        } else {
            val downloadedFile = File(downloadPath)
            if (downloadedFile.exists()) {
                downloadButton!!.background = resources.getDrawable(DrawableRes.ic_download_done)
            }
        }

        val nameLabel = v.findViewById<TextView>(ResourceIds.name_text)
        nameLabel.text = this@FileLandingFragment.catalogueItem!!.name
        val app = activity.getAgyliaApplication()
        val theme = app.loadTheme()
        // The theme must supply a primary colour, or the !! below throws; it tints the action
        // button background.
        val primaryColor = theme?.primaryColorInt
        val actionButtonBG = resources.getDrawable(DrawableRes.rounded_button).mutate()
        val buttonOutline = resources.getDrawable(DrawableRes.rounded_button).mutate()
        actionButtonBG.setColorFilter(PorterDuffColorFilter(primaryColor!!, PorterDuff.Mode.SRC_IN))
        buttonOutline.setColorFilter(PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN))
        actionButton!!.background = actionButtonBG
        actionButton!!.text = buildEnrolmentLabel(actionButton!!.text.toString())

        val headerImage = v.findViewById<ImageView>(ResourceIds.header_image)
        Picasso.get().load(this.catalogueItem!!.imageUrl).noFade().tag("LANDING_IMAGE").fit().centerCrop().into(headerImage)

        val descriptionLbl = v.findViewById<TextView>(ResourceIds.description_text)
        val markwon = Markwon.create(this.requireContext())
        val content = this.catalogueItem?.description
        var outContent = ""
        if (content != null) {
            outContent = wrapText(content)
            markwon.setMarkdown(descriptionLbl, outContent)
        }

        titleView!!.text = this.catalogueItem!!.title

        // The mediaType check below then sets the button's visibility again: only items with
        // mediaType "Video" keep it shown.
        updateDownloadState(0)
        val toolbar = v.findViewById<Toolbar>(ResourceIds.toolbar)
        toolbar.setNavigationOnClickListener { onBackClicked(it) }

        val localPath = this.catalogueItem!!.getLocalPath(requireActivity())
        downloadButton!!.visibility = View.INVISIBLE
        if (this.catalogueItem!!.mediaType == "Video") {
            downloadButton!!.visibility = View.VISIBLE
        }
        // The click handler gets the item's local path, which is the path deleted when the item is
        // already downloaded.
        downloadButton!!.setOnClickListener { onDownloadClicked(localPath, it) }
        loadAttachments()
        val scope = (this.activity as HomeActivity).agyliaApplication.scope
        // canPurchase stays null without a scope, so only a scope with ecommerce set to true
        // reaches the purchase below.
        var canPurchase: Boolean? = null
        if (scope != null) {
            canPurchase = scope.ecommerce
        }
        // For e-commerce scopes with a signed-in profile, controls are disabled before the
        // purchase starts. They stay disabled until something calls
        // setControlsEnabled(true).
        if ((this.activity as HomeActivity).agyliaApplication.userProfile != null && canPurchase == true) {
            setControlsEnabled(false)
            startPurchase()
        }
    }
}
