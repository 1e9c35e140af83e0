/*
 * Shows one catalogue item as a task landing screen, with its title, name, image, like and
 * bookmark icons, and a tabbed pager built from task data fetched from the API. onCreateView loads
 * the item from the activity's Realm store using the id in the arguments, so every later callback
 * assumes catalogueItem is set. onViewCreated fills the views, reads the like and bookmark state
 * from local preferences, and starts loadTask. When the task arrives, it builds the pager and
 * replaces the title. onStart attaches a Realm change listener and a local download-status
 * receiver, and onStop detaches both, so the two must stay paired.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentSheet
import com.obvotec.agylia.agylia.CustomUi.AttachmentsHost
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.DrawableRes
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.GetTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import app.download.DownloadManager

import io.realm.RealmChangeListener
import io.realm.RealmResults

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import pager.TaskPagerAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class TaskLandingFragment: Fragment(), AttachmentsHost {
    /**
     * Fires when the one-row query made in onStart changes, and translates the title only while
     * that row still exists. titleView!! relies on onViewCreated having run before any change
     * arrives.
     */
    private val resultsListener = RealmChangeListener<RealmResults<CatalogueItem>> { changedResults ->
        if (changedResults.size > 0) {
            val baseActivity = activity as BaseActivity
            baseActivity.translateTextView(titleView!!)
        }
    }

    /**
     * Kept so that onStop can detach listeners from the same result set, which is replaced on
     * every onStart.
     */
    private var results: RealmResults<CatalogueItem>? = null

    /**
     * Set once in onCreateView and read-only from outside; later code dereferences it with !!, so
     * it must be loaded before onViewCreated.
     */
    var catalogueItem: CatalogueItem? = null
        private set

    private var titleView: TextView? = null

    private var likeIcon: ImageView? = null

    private var bookmarkIcon: ImageView? = null

    /**
     * Starts false and is corrected by refreshLikeIcon once the posted refresh runs; clicks before
     * then toggle from false.
     */
    private var liked = false

    private var bookmarked = false

    private lateinit var preferencesController: PreferencesController

    private lateinit var taskPagerAdaptor: TaskPagerAdapter
    private lateinit var viewPager: ViewPager

    private var bottomSheet: AttachmentSheet? = null

    /**
     * Created in onStart, so onStop would fail on this lateinit if it ran without a preceding
     * onStart.
     */
    lateinit var progressUpdateReceiver: BroadcastReceiver

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.fragmentTaskLanding, container, false)
        // The id is required under catalogueItemIdArg; missing arguments throw here.
        val catalogueItemId = arguments!!.getSerializable(catalogueItemIdArg) as String

        catalogueItem = (activity as BaseActivity).realmStore!!.getCatalogueItem(catalogueItemId)

        view.findViewById<View>(ResourceIds.overlay).visibility = View.GONE

        return view
    }
    /**
     * Populate viewpager and attach it to the tablayout
     */
    fun showTaskPager(task: TaskItem) {
        try {
            // Uses the child manager because the page fragments are nested inside this fragment.
            val childFragmentManager = this.childFragmentManager
            taskPagerAdaptor = TaskPagerAdapter(
                childFragmentManager,
                task
            )

            // This runs from the network callback, so the view may already be gone; view!! then
            // throws, and the catch logs the error instead of crashing.
            viewPager = view!!.findViewById<View>(ResourceIds.pager) as ViewPager
            val tabLayout: TabLayout = view!!.findViewById<View>(ResourceIds.tabLayout) as TabLayout
            // setupWithViewPager with its default auto-refresh picks up the adapter assigned on
            // the next line and builds the tabs from it.
            tabLayout.setupWithViewPager(viewPager)
            viewPager.adapter = taskPagerAdaptor
        } catch (e: Exception) {
            Log.e("TASK LANDING", "Pager can not be populated: " + e.message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every Picasso request carrying this tag, including requests from other landing
        // fragments that share it.
        Picasso.get().cancelTag("LANDING_IMAGE")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Clears the flag before reopening, so the item is reopened once with the current locale
        // rather than on every resume.
        if ((activity as HomeActivity).isRefreshPending()) {
            (activity as HomeActivity).setRefreshPending(false)
            catalogueItem!!.setLocale((activity as BaseActivity).locale)
            (activity as HomeActivity).homeActivityController.openCatalogueItem(catalogueItem!!, true)
        }

        // titleView is null until onViewCreated runs; otherwise the title is reset to the display
        // title and translated.
        titleView?.let {
            catalogueItem?.let {
                titleView!!.text = catalogueItem!!.getDisplayTitle()
                translateText(titleView!!)
            }

        }
    }

    override fun onStart() {
        super.onStart()

        // Queries by primaryKey with a limit of 1, so resultsListener only sees this item.
        val catalogueItemId = arguments!!.getSerializable(catalogueItemIdArg) as String
        //realm content table query
        results = (activity as BaseActivity).realmStore!!.getRealm().where(
            CatalogueItem::class.java
        ).equalTo("primaryKey", catalogueItemId).limit(1).findAll()
        //add result change listener
        results!!.addChangeListener(resultsListener)

        progressUpdateReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "onReceive: Received content update notification")
                val fileId = intent.getStringExtra("id")
                // A missing "id" extra gives null, which the nullable equals treats as not
                // matching.
                if (fileId.equals(catalogueItem!!.id!!, ignoreCase = true)) {
                    val progress: Int = intent.getIntExtra("progress", 0)
                }
            }
        }
        val progressFilter = IntentFilter()
        // Receives only the download manager's status action, through the local broadcast manager.
        progressFilter.addAction(DownloadManager.Companion.getStatusAction())
        LocalBroadcastManager.getInstance(context!!).registerReceiver(
            progressUpdateReceiver,
            progressFilter
        )
    }

    override fun onStop() {
        super.onStop()
        // Removes resultsListener from the set queried in onStart.
        results!!.removeAllChangeListeners()

        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressUpdateReceiver)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Runs after onCreateView, so catalogueItem is already loaded here.
        Log.i(TAG, "onViewCreated: creating view for item " + catalogueItem!!.id + " of type: " + catalogueItem!!.type)

        preferencesController = (activity as HomeActivity).preferencesController!!

        (activity as HomeActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        titleView = view.findViewById<View>(ResourceIds.titleText) as TextView
        val attributionView = view.findViewById<View>(ResourceIds.nameText) as TextView
        attributionView.text = catalogueItem!!.name

        val imageView = view.findViewById<View>(ResourceIds.landingImage) as ImageView


        // The tag lets onDestroy cancel the load; fit waits for the ImageView's size and
        // centerCrop fills it.
        Picasso
            .get()
            .load(catalogueItem!!.getImageUrl())
            .noFade()
            .tag("LANDING_IMAGE")
            .fit()
            .centerCrop()
            .into(imageView)

        titleView!!.text = catalogueItem!!.getDisplayTitle()

        val toolbar = view.findViewById<View>(ResourceIds.toolbar) as Toolbar
        toolbar.setNavigationOnClickListener { v -> onNavigationClick(v) }

        catalogueItem!!.attach(activity!!)

        // Asynchronous; when the task arrives, setTitleText overwrites the title set just above.
        loadTask()

        (view.findViewById<View>(ResourceIds.scrollView) as NestedScrollView).setFillViewport(true)



        likeIcon = view.findViewById(ResourceIds.likeButton) as ImageView
        // Posting defers the preference read and icon update until the view's message queue runs,
        // after the current layout work.
        likeIcon!!.post(Runnable { refreshLikeIcon() })

        bookmarkIcon = view.findViewById(ResourceIds.bookmarkButton) as ImageView
        bookmarkIcon!!.post(Runnable { refreshBookmarkIcon() })

        likeIcon!!.setOnClickListener { v -> onLikeClick(v) }
        bookmarkIcon!!.setOnClickListener { v -> onBookmarkClick(v) }
    }

    private fun onNavigationClick(view: View?) {
        activity!!.onBackPressed()
    }

    /**
     * Flips liked, swaps the icon and records a timestamped entry whose third argument is the
     * negation of the new state; for example, unliking sets liked to false and passes true.
     */
    private fun onLikeClick(view: View) {
        TimeZone.getTimeZone("UTC")
        val newItem: PreferencesController.PreferencesValue
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val formattedDate = df.format(Date())

        if (liked) {
            likeIcon!!.setImageResource(DrawableRes.likeOff)
            liked = false
            newItem = PreferencesController.PreferencesValue(catalogueItem!!.id, formattedDate, !liked)
        } else {
            likeIcon!!.setImageResource(DrawableRes.likeOn)
            liked = true
            newItem = PreferencesController.PreferencesValue(catalogueItem!!.id, formattedDate, !liked)

        }

        // Stored under "likes", the same key that refreshLikeIcon reads back.
        preferencesController.addSinglePref("likes", newItem)
    }

    /**
     * Mirrors onLikeClick for bookmarks, stored under "bookmarks".
     */
    private fun onBookmarkClick(view: View) {
        TimeZone.getTimeZone("UTC")
        val newItem: PreferencesController.PreferencesValue
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        val formattedDate = df.format(Date())

        if (bookmarked) {
            bookmarkIcon!!.setImageResource(DrawableRes.bookmarkOff)
            bookmarked = false
            newItem = PreferencesController.PreferencesValue(catalogueItem!!.id, formattedDate, !bookmarked)

        } else {
            bookmarkIcon!!.setImageResource(DrawableRes.bookmarkOn)
            bookmarked = true
            newItem = PreferencesController.PreferencesValue(catalogueItem!!.id, formattedDate, !bookmarked)

        }

        preferencesController.addSinglePref("bookmarks", newItem)
    }

    /**
     * Scans every entry without breaking, so the last entry for this item wins; [A active, A
     * deleted] leaves liked false. With no entry, the icon keeps its layout image.
     */
    private fun refreshLikeIcon() {
        val logs = preferencesController.getFromLocalPrefs("likes")

        for (i in logs!!.indices){
            val value = logs[i]
            if (value.item == catalogueItem!!.id){
                liked = !value.isDeleted
                likeIcon!!.setImageResource(if (liked) DrawableRes.likeOn else DrawableRes.likeOff)
            }
        }
    }

    /**
     * Same last-match rule as refreshLikeIcon, applied to the "bookmarks" key.
     */
    private fun refreshBookmarkIcon() {
        val logs = preferencesController.getFromLocalPrefs("bookmarks")

        for (i in logs!!.indices){
            val value = logs[i]
            if (value.item == catalogueItem!!.id){
                bookmarked = !value.isDeleted
                bookmarkIcon!!.setImageResource(if (bookmarked) DrawableRes.bookmarkOn else DrawableRes.bookmarkOff)
            }
        }
    }

    override fun setControlsEnabled(enabled: Boolean) {
        TODO("Not yet implemented")
    }

    /**
     * Plain accessor pair for bottomSheet; nothing else in this fragment reads or sets it.
     */
    fun getBottomSheetHolder(): AttachmentSheet? {
        return this.bottomSheet
    }

    fun setBottomSheetHolder(bottomSheet: AttachmentSheet) {
        this.bottomSheet = bottomSheet
    }

    /**
     * Loads the task details for the current item.
     */
    fun loadTask(){
        // Builds the request from the item id and the user's profile ref, and creates a new
        // ApiClient on each call.
        val getTaskBody = GetTaskBody(catalogueItem!!.id, (this.activity as BaseActivity).userProfile!!.ref)
        val apiClient = ApiClient(this.activity!!.application as AgyliaApplication)
        apiClient.getTask(getTaskBody, object: Callback<TaskItem> {
            override fun onResponse(call: Call<TaskItem>, response: Response<TaskItem>) {
                // Acts only on a successful response with a body: it builds the pager, then shows
                // the task's completion state as the title. Failures are only logged.
                if (response.isSuccessful()) {
                    Log.v("TASK", "GOT TASK")
                    if (response.body() != null) {
                        response.body()?.let { showTaskPager(it) }
                        setTitleText(response.body()!!.task!!.completionState)
                    }
                }
            }

            override fun onFailure(call: Call<TaskItem>, t: Throwable) {
                t.message?.let { Log.v("TASK", it) }
                t.toString()

            }
        })
    }
    fun setTitleText(value: String) {
        // Sets the text as given, without translating it.
        titleView!!.text = value
    }

    /**
     * Replaces the view's text with its translation from the application's
     * translation map, keyed by the lower-cased text.
     */
    fun translateText(view: TextView) {
        // Looks up the lower-cased text, so "Overview" is found under "overview". A miss leaves
        // the text unchanged and logs it.
        val application = context!!.applicationContext as AgyliaApplication
        if (application.translations.containsKey(view.text.toString().toLowerCase())) {
            view.text = application.translations.getValue(view.text.toString().toLowerCase())
        } else {
            Log.v("TRANSLATION_MISSING", view.text.toString())
        }
    }



    companion object {
        /**
         * Log tag used by onCreateView's siblings and the download receiver.
         */
        private val TAG: String = "FileLandingFragment"
        private val catalogueItemIdArg = "catalogueItemId"
    }
}
