/*
 * Shows the landing screen of one curriculum catalogue item: its title, status, image and Markdown
 * description, the ordered list of member items, and enrol, like and bookmark controls.
 * onViewCreated loads the item by the id in the fragment arguments from the activity's realm
 * store. It sorts the item's entries by order, marks each member item available or not from its
 * prerequisites, and hands the list to an ItemListAdapter. Between onStart and onStop, a realm
 * change listener keeps the subtitle on the item's status, and a local broadcast receiver forwards
 * download progress to the adapter. Enrol and unenrol calls go through ApiClient and rewire the
 * same button, while likes and bookmarks are stored as timestamped entries through
 * PreferencesController.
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
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import app.download.DownloadManager
import enrol.ItemListAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.noties.markwon.Markwon

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentsHost
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Entire
import com.obvotec.agylia.agylia.DrawableRes
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient

import com.squareup.picasso.Picasso

/**
 * Acts as the AttachmentsHost for its catalogue item, so requestAccess receives this fragment and
 * setControlsEnabled switches the member list between its two modes.
 */
class CurriculumLandingFragment : Fragment(), AttachmentsHost {
    private var catalogueItem: CatalogueItem? = null
    private var subtitleView: TextView? = null
    private lateinit var preferencesController: PreferencesController
    private var adapter: ItemListAdapter? = null
    /**
     * Holds the single-item query made in onStart so the change listener stays attached to it
     * until onStop removes it.
     */
    private var results: RealmResults<CatalogueItem>? = null
    private var recyclerView:RecyclerView? = null
    var enrolButton:TextView? = null
    private var likeIcon:ImageView? = null
    /**
     * Mirrors the last stored like entry for this item and stays false when no entry matches;
     * onLikeClick flips it.
     */
    private var liked:Boolean = false
    private var bookmarkIcon: ImageView? = null
    private var bookmarked:Boolean = false
    /**
     * Sorted copy of the item's entries, read again by rebuildCatalogueItems and also handed to
     * the adapter.
     */
    private var entireList:ArrayList<Entire>? = null
    /**
     * The same list instance is given to the adapter, so the in-place refill in
     * rebuildCatalogueItems is what the adapter then shows.
     */
    lateinit var catalogueItems:ArrayList<CatalogueItem>
    /**
     * Rebuilt on every onStart; onStop unregisters this same instance.
     */
    lateinit var progressUpdateReceiver:BroadcastReceiver




    companion object{
        private val TAG = "CurriculumFragment"
        /**
         * Argument key; its value is read back as a Serializable and cast to String, so it must be
         * stored as a String.
         */
        private val ARG_CATALOGUE_ITEM_ID = "catalogueItemId"

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.r, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Receives download status broadcasts and passes each item's progress to the adapter;
        // adapter is already set because onViewCreated runs before onStart.
        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "onReceive: Received content update notification")
                for (c in catalogueItems) {
                    if (c.id.equals(intent.getStringExtra("id"), true))
                        break

                }
                // A broadcast without an "id" extra throws here, while a missing "progress" extra
                // counts as 0.
                adapter!!.updateProgress(intent.getStringExtra("id")!!, intent.getIntExtra("progress", 0))

            }
        }
        var intentFilter:IntentFilter = IntentFilter()
        intentFilter.addAction(DownloadManager.Companion.getStatusAction())

        // Queries by primary key with limit 1, so the listener only ever sees zero or one result.
        val catalogueItemId = arguments!!.getSerializable(ARG_CATALOGUE_ITEM_ID) as String
        val realmStore = (activity as BaseActivity).realmStore
        results = realmStore!!.getRealm().where(CatalogueItem::class.java).
        equalTo("primaryKey", catalogueItemId).limit(1).
        findAll()
        // Paired with removeAllChangeListeners in onStop; registering again on the next onStart is
        // safe only because of that removal.
        results!!.addChangeListener(resultsListener)

        LocalBroadcastManager.getInstance(activity!!.applicationContext).registerReceiver(progressUpdateReceiver, intentFilter)


    }

    override fun onStop() {
        super.onStop()
        // Undoes both registrations made in onStart, in the same start/stop pairing.
        results!!.removeAllChangeListeners()
        LocalBroadcastManager.getInstance(activity!!.applicationContext).unregisterReceiver(progressUpdateReceiver)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // HomeActivity must supply a preferences controller; the like and bookmark handlers use it
        // without further null checks.
        preferencesController = (activity as HomeActivity).preferencesController!!


        val realmStore = (activity as BaseActivity).realmStore
        val catalogueItemId = arguments!!.getSerializable(ARG_CATALOGUE_ITEM_ID) as String
        enrolButton = view.findViewById(ResourceIds.W1)
        var filterView: View = view.findViewById(ResourceIds.z0)
        filterView.visibility = View.GONE
        catalogueItem = realmStore!!.getCatalogueItem(catalogueItemId)

        entireList = ArrayList()
        // Copies the entries so that sorting below works on a plain list rather than on the stored
        // collection.
        entireList!!.addAll(catalogueItem!!.entires)

        // Ascending by order; see compareByOrder.
        entireList!!.sortWith(Comparator {it1: Entire, it2: Entire ->  compareByOrder(it1, it2)})

        catalogueItems = ArrayList()
        for (entire: Entire in entireList!!) {
            var available = true
            // Entries whose item id resolves to nothing are left out of catalogueItems, so the two
            // lists given to the adapter can differ in length.
            val catalogueItem = realmStore.getCatalogueItem(entire.itemId)
            // An entry with no prerequisites is available. Otherwise the flag is true only if
            // every listed prerequisite has a Completed status or a Completed or Passed result.
            if(entire.prerequisiteIds.size > 0) {
                var pending = false
                for (prerequisiteId in entire.prerequisiteIds) {
                    // Every prerequisite id must resolve to a stored item, since a null result
                    // throws.
                    val prerequisite: CatalogueItem =
                        realmStore.getCatalogueItem(prerequisiteId)!!
                    // Example: prerequisites A with status "Completed" and B with resultStatus
                    // "Failed"; A passes, B sets pending, so the entry is unavailable.
                    if (!(prerequisite.status == "Completed" || prerequisite.resultStatus == "Completed" || prerequisite.resultStatus == "Passed")) {
                        pending = true
                    }

                }
                available = !pending
            }

            if (catalogueItem != null) {
                catalogueItem.setAvailable(available)

                catalogueItems.add(catalogueItem)


            }

        }


        recyclerView = view.findViewById(ResourceIds.r0)

        var titleTextView: TextView = view.findViewById(ResourceIds.h3)
        titleTextView.text = catalogueItem!!.name
        subtitleView = view.findViewById(ResourceIds.S2)
        // Starts with the stored status; onResultsChanged replaces it whenever the realm item
        // changes.
        subtitleView!!.text = catalogueItem!!.status
        (activity as BaseActivity).attachSubtitle(subtitleView!!)

        var imageView: ImageView = view.findViewById(ResourceIds.H0)
        // fit() makes Picasso wait until the image view has been measured before resizing the
        // picture.
        Picasso.get().load(catalogueItem!!.imageUrl).fit().centerCrop().into(imageView)


        var textView: TextView = view.findViewById(ResourceIds.u0)
        val markwon = Markwon.create(context!!)
        if(catalogueItem?.description != null)
        // The description is rendered as Markdown only when present; otherwise the view keeps its
        // layout text.
        markwon.setMarkdown(textView, chunkText(catalogueItem!!.description!!))





        var layoutManager = LinearLayoutManager(
                activity,
                LinearLayoutManager.VERTICAL,
                false
        )

        recyclerView!!.layoutManager = layoutManager



        adapter = ItemListAdapter(catalogueItems, entireList!!, activity as BaseActivity)

        recyclerView!!.adapter = adapter

        // Posted to the Handler of the thread that runs onViewCreated, so the scroll happens two
        // seconds later on that thread.
        Handler().postDelayed({
            recyclerView!!.scrollToPosition(4);
        }, 2000)

           view.findViewById<Toolbar>(ResourceIds.i3).setNavigationOnClickListener {
            activity!!.onBackPressed()
        }

        // mutate() gives this button its own drawable state, so tinting it does not change other
        // users of the same resource.
        var enrolBackground: Drawable = resources.getDrawable(DrawableRes.s).mutate()
        var theme: ApplicationTheme? =
                (activity as HomeActivity).agyliaApplication.loadTheme();
        // Tints with the theme's primary colour; a null theme throws here.
        enrolBackground.setColorFilter(PorterDuffColorFilter(theme?.getPrimaryColorInt()!!, PorterDuff.Mode.SRC_IN))

        enrolButton!!.background = enrolBackground
        // Must follow the adapter assignment above, because updateEnrolButton may call
        // adapter.refreshStatus.
        enrolButton!!.text = updateEnrolButton(enrolButton!!.text.toString())

        likeIcon = view.findViewById<ImageView>(ResourceIds.r1)
        // Posted to the view's queue, so the icon is set after onViewCreated returns.
        likeIcon!!.post {
            updateLikeIcon()
        }

        bookmarkIcon = view.findViewById<ImageView>(ResourceIds.O)
        bookmarkIcon!!.post {
            updateBookmarkIcon()
        }


        likeIcon!!.setOnClickListener {
            onLikeClick(it)
        }

        bookmarkIcon!!.setOnClickListener {
            onBookmarkClick(it)
        }

        // Without a user profile neither branch runs and the list stays in the state the adapter
        // was built with.
        val ecommerce = (activity as HomeActivity).agyliaApplication.scope?.ecommerce
        if((activity as HomeActivity).agyliaApplication.userProfile != null) {
            if (ecommerce == true) {
                // With ecommerce on, the list is first put in its disabled mode and access is
                // requested for the item.
                this.setControlsEnabled(false)
                launchItemAccess()
            }else{
                this.setControlsEnabled(true)
            }
        }


    }


    fun launchItemAccess(){
        // Passes this fragment as the AttachmentsHost argument.
        catalogueItem!!.requestAccess(activity as BaseActivity, this)
    }



    private fun compareByOrder(entire: Entire, entire2: Entire): Int {
        // Returns a negative, zero or positive difference; orders 1 and 3 give -2, so the entry
        // with order 1 sorts first.
        return (entire.order - entire2.order)

    }
    /**
     * Refills catalogueItems in place from the sorted entries with the same availability rule as
     * onViewCreated, so prerequisite statuses are read again.
     */
    fun rebuildCatalogueItems(){
        catalogueItems.clear()
        val realmStore = (activity as BaseActivity).realmStore

        for (entire: Entire in entireList!!) {
            var available = true
            val catalogueItem = realmStore!!.getCatalogueItem(entire.itemId)
            if(entire.prerequisiteIds.size > 0) {
                var pending = false
                for (prerequisiteId in entire.prerequisiteIds) {
                    val prerequisite: CatalogueItem =
                            realmStore.getCatalogueItem(prerequisiteId)!!
                    if (!(prerequisite.status == "Completed" || prerequisite.resultStatus == "Completed" || prerequisite.resultStatus == "Passed")) {
                        pending = true
                    }

                }
                available = !pending
            }

            if (catalogueItem != null) {
                catalogueItem.setAvailable(available)

                catalogueItems.add(catalogueItem)


            }

        }

    }

    /**
     * Enrols the current user; only a successful response changes the button, which then offers
     * unenrol.
     */
    fun enrol(){
        val apiClient: ApiClient = ApiClient((activity as HomeActivity).agyliaApplication)

        apiClient.enrolUser(
            (activity as HomeActivity).agyliaApplication.userProfile!!.username,
            (activity as HomeActivity).agyliaApplication.scope!!.host + ":" +catalogueItem!!.id +
                    ":" + (activity as HomeActivity).agyliaApplication.userProfile!!.ref,
            object: Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // no answer: the button stays as it was, to be tapped again
                }

                // Only a successful response changes the button. The label switches to "Cancel"
                // and the next tap unenrols. A screen the learner has left has nothing to update.
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    activity ?: return
                    if(response.isSuccessful){
                        enrolButton!!.text = "Cancel"
                        enrolButton!!.setOnClickListener {
                            unenrol()
                        }
                        (activity as HomeActivity).setBusy(false)

                    }
                }

            })
    }

    /**
     * Sets the button's click action and visibility from the item's enrolment mode and status, and
     * returns the label to show, which is the current text unless a case below replaces it.
     */
    fun updateEnrolButton(current: String):String{
        var ret: String = current
        val enrolmentType = catalogueItem!!.enrolmentMode
        val enrolmentStatus = catalogueItem!!.enrolmentStatus
        // Default action, kept only when enrolment is "Enrolled" or the button is hidden.
        enrolButton!!.setOnClickListener {
            openItemDetails(it)
        }
        when (enrolmentType) {
            "RequiredWithNoApproval", "RequiredWithoutSelfEnrolment", "NotRequired" -> {
                enrolButton!!.visibility = View.GONE

                if (enrolmentType == "RequiredWithNoApproval" || enrolmentType == "RequiredWithoutSelfEnrolment") {
                    this.enrol()
                }
            }
            else -> {
                // INVISIBLE keeps the button's space in the layout, unlike GONE above.
                if (enrolmentStatus == "Enrolled") {
                    enrolButton!!.visibility = View.INVISIBLE
                } else if (enrolmentStatus == "NotEnrolled") {
                    adapter!!.refreshStatus()

                    enrolButton!!.setOnClickListener {
                        onEnrolClick(it)
                    }
                    ret = "Enrol"
                } else {
                    adapter!!.refreshStatus()

                    enrolButton!!.setOnClickListener {
                        onUnenrolClick(it)
                    }
                    // Any other status, including null, is treated as enrolled-pending and offers
                    // cancellation.
                    ret = " Cancel enrolment"
                }
            }
        }
        return ret
    }

    /**
     * Appends the text in slices of 10 characters and then the remainder; 23 characters are taken
     * as 10, 10 and 3.
     */
    public fun chunkText(text: String): String {

        var remaining: String = text
        var ret: String = ""
        while(remaining.length > 10){
            ret = ret + remaining.substring(0, 10)
            remaining = remaining.substring(10)
        }
        ret = ret + remaining.substring(0)
        return ret

    }

    /**
     * Mirror of enrol: on success the label returns to "Enrol" and the next tap enrols again.
     */
    fun unenrol(){
        val apiClient: ApiClient = ApiClient((activity as HomeActivity).agyliaApplication)

        apiClient.unenrolUser(
            (activity as HomeActivity).agyliaApplication.userProfile!!.username,
            (activity as HomeActivity).agyliaApplication.scope!!.host + ":" +catalogueItem!!.id +
                    ":" + (activity as HomeActivity).agyliaApplication.userProfile!!.ref,
            object: Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // no answer: the button stays as it was, to be tapped again
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {

                    activity ?: return
                    if(response.isSuccessful){
                        enrolButton!!.text = "Enrol"
                        enrolButton!!.setOnClickListener {
                            enrol()
                        }
                        (activity as HomeActivity).setBusy(false)


                    }
                }

            })
    }

    /**
     * false turns selection mode off and refreshes statuses; true turns it on and refills the list
     * with fresh availability.
     */
    override fun setControlsEnabled(enabled: Boolean) {
        if(enabled == false){
            adapter!!.setSelectionMode(false)
            adapter!!.refreshStatus()
        }else{
            adapter!!.setSelectionMode(true)
            rebuildCatalogueItems()


        }
        // Notifies each position separately so every row rebinds after the mode change.
        if (adapter != null) {
            for(i in 0 until adapter!!.itemCount){
                adapter!!.notifyItemChanged(i)

            }
        }
    }

    /**
     * Sets the like icon from stored "likes" entries; a null list from the controller throws.
     */
    private fun updateLikeIcon(){
        val likes: List<PreferencesController.PreferencesValue> = preferencesController.getFromLocalPrefs("likes")!!

        for(i in 0 until likes.size){
            // Every matching entry is applied in turn, so the last match in the list decides the
            // icon.
            if(likes[i].item == catalogueItem!!.id) {
                liked = !likes[i].isDeleted
                val drawable = if (liked) DrawableRes.b else DrawableRes.a
                likeIcon!!.setImageResource(drawable)

            }
        }


    }

    private fun updateBookmarkIcon(){
        val bookmarks: List<PreferencesController.PreferencesValue> = preferencesController.getFromLocalPrefs("bookmarks")!!

        for(i in 0 until bookmarks.size){
            if(bookmarks[i].item == catalogueItem!!.id) {
                bookmarked = !bookmarks[i].isDeleted
                val drawable = if (bookmarked) DrawableRes.m else DrawableRes.n
                bookmarkIcon!!.setImageResource(drawable)

            }
        }


    }


    /**
     * Toggles the like state at once and stores a new entry stamped with the current UTC time.
     */
    private fun onLikeClick(view: View) {
        val tz = TimeZone.getTimeZone("UTC")
        // Example output: 2024 noon UTC formats as "2024-01-01T12:00:00Z", with the literal Z
        // since the zone is forced to UTC.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // Quoted "Z" to indicate UTC, no timezone offset
        df.timeZone = tz
        val nowAsISO = df.format(Date())


        if (liked) {
            likeIcon!!.setImageResource(DrawableRes.a)
            liked = false
            var newValue: PreferencesController.PreferencesValue =
                PreferencesController.PreferencesValue(catalogueItem!!.id, nowAsISO, !liked)
            preferencesController.addSinglePref("likes", newValue)

        } else {
            likeIcon!!.setImageResource(DrawableRes.b)
            liked = true
            var newValue: PreferencesController.PreferencesValue =
                PreferencesController.PreferencesValue(catalogueItem!!.id, nowAsISO, !liked)
            preferencesController.addSinglePref("likes", newValue)

        }



    }

    /**
     * Same toggle-and-store steps as onLikeClick, applied to the "bookmarks" entries and icons.
     */
    private fun onBookmarkClick(view: View) {
        val tz = TimeZone.getTimeZone("UTC")
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'") // Quoted "Z" to indicate UTC, no timezone offset
        df.timeZone = tz
        val nowAsISO = df.format(Date())



        if (bookmarked) {

            bookmarkIcon!!.setImageResource(DrawableRes.n)
            bookmarked = false
            var newValue: PreferencesController.PreferencesValue =
                PreferencesController.PreferencesValue(catalogueItem!!.id, nowAsISO, !bookmarked)
            preferencesController.addSinglePref("bookmarks", newValue)

        } else {


            bookmarkIcon!!.setImageResource(DrawableRes.m)
            bookmarked = true
            var newValue: PreferencesController.PreferencesValue =
                PreferencesController.PreferencesValue(catalogueItem!!.id, nowAsISO, !bookmarked)
            preferencesController.addSinglePref("bookmarks", newValue)

        }
    }

    /**
     * Kept as a field so the same listener instance is added in every onStart.
     */
    private val resultsListener= RealmChangeListener<RealmResults<CatalogueItem>> { catalogueItems -> onResultsChanged(catalogueItems) }

    private fun onResultsChanged(catalogueItems: RealmResults<CatalogueItem>) {

        // An empty result, such as after the item is deleted, leaves the subtitle unchanged.
        if (catalogueItems.size > 0) {
            val catalogueItem: CatalogueItem? = catalogueItems.first()
            subtitleView!!.setText(catalogueItem!!.status);
            val baseActivity = activity as BaseActivity
            baseActivity.attachSubtitle(subtitleView!!);

        }
    }


    private fun onEnrolClick(view:View) {
        enrol()
    }

    private fun onUnenrolClick(view:View) {
        unenrol()
    }

    /**
     * Opens the full details screen for the item through the HomeActivity controller.
     */
    private fun openItemDetails(view:View){
        (activity as HomeActivity).homeActivityController.openCatalogueItem(catalogueItem!!, true)

    }
}
