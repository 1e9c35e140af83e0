/*
 * Shows one catalogue item read from Realm by the id in the fragment arguments: heading image,
 * title, Markdown description, a filtered list of its sessions, a register-interest button, like
 * and bookmark toggles and an attachment count. onViewCreated binds the views, reads the item once
 * synchronously and also starts an async query whose change listener calls updateViews, which
 * redraws everything from catalogueItem. Register-interest and enrol/unenrol requests go through
 * ApiClient; each sets loading so that updateViews disables the button, and on success asks
 * HomeActivity to refresh the catalogue. Like and bookmark state lives in PreferencesController
 * under the keys "likes" and "bookmarks", and the query listener is removed in onDestroyView.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.ColorRes
import com.obvotec.agylia.agylia.CustomUi.AttachmentSheet
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Session
import com.obvotec.agylia.agylia.DrawableRes
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.PreferencesController
import com.obvotec.agylia.agylia.RealmStore
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.StringRes
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import com.squareup.picasso.Picasso
import app.catalogue.CatalogueService
import enrol.EnrolActionDialogFragment
import enrol.SessionsAdapter
import io.noties.markwon.Markwon
import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements two callbacks: onSelectedChanged for CatalogueService and onActionSelected for the
 * enrol dialog.
 */
class EventItemFragment : Fragment(), CatalogueService.Listener, EnrolActionDialogFragment.EnrolActionDialogListener {
    private lateinit var titleTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var registerInterestButton: Button
    /**
     * Created in onViewCreated and filled by loadAttachments; other classes can read it, but only
     * this fragment replaces it.
     */
    var attachmentsSheet: AttachmentSheet? = null
        private set
    private lateinit var headingImageView: ImageView
    private lateinit var preferencesController: PreferencesController
    private lateinit var itemsRecyclerView: RecyclerView
    private lateinit var downloadBtn: View
    
    /**
     * Mirror the stored like and bookmark state; both start false and stay false until a stored
     * entry for this item says otherwise.
     */
    private var liked = false
    private var bookmarked = false
    private var bookmarkImageView: ImageView? = null
    private var likeImageView: ImageView? = null
    /**
     * Walks every stored "likes" entry, and each entry whose item matches this catalogue item
     * overwrites liked, so with duplicates the last one wins. With no match, the icon keeps its
     * layout image. Needs catalogueItem and likeImageView, which onViewCreated sets before the
     * posted call runs.
     */
    private fun refreshLikeIcon() {
        val data = preferencesController.getFromLocalPrefs("likes")!!
        data.indices.forEach { i ->
            if (data[i].item == catalogueItem!!.id) {
                liked = !data[i].isDeleted
                likeImageView!!.setImageResource(if (liked) DrawableRes.likeOn else DrawableRes.likeOff)
            }
        }
    }

    /**
     * Same scan as refreshLikeIcon, over the "bookmarks" entries and the bookmark icon.
     */
    private fun refreshBookmarkIcon() {
        val data = preferencesController.getFromLocalPrefs("bookmarks")!!
        data.indices.forEach { i ->
            if (data[i].item == catalogueItem!!.id) {
                bookmarked = !data[i].isDeleted
                bookmarkImageView!!.setImageResource(if (bookmarked) DrawableRes.bookmarkOn else DrawableRes.bookmarkOff)
            }
        }
    }

    /**
     * Flips liked, swaps the icon and stores a single entry stamped with the current UTC time in
     * the pattern yyyy-MM-dd'T'HH:mm:ss'Z'. The third argument is the inverse of the new state,
     * matching refreshLikeIcon, which reads a stored isDeleted back as !liked: liking passes false
     * and unliking passes true.
     */
    private fun onLikeClicked(view: View?) {
        val currentTimeZone = TimeZone.getTimeZone("UTC")
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        simpleDateFormat.timeZone = currentTimeZone
        val dateString = simpleDateFormat.format(Date())
        val value: PreferencesController.PreferencesValue
        if (liked) {
            likeImageView!!.setImageResource(DrawableRes.likeOff)
            liked = false
            value = PreferencesController.PreferencesValue(catalogueItem!!.id, dateString, !liked)
        } else {
            likeImageView!!.setImageResource(DrawableRes.likeOn)
            liked = true
            value = PreferencesController.PreferencesValue(catalogueItem!!.id, dateString, !liked)
        }
        preferencesController.addSinglePref("likes", value)
    }

    /**
     * Bookmark counterpart of onLikeClicked, stored under "bookmarks" with the same inversion of
     * the new state.
     */
    private fun onBookmarkClicked(view: View?) {
        val currentTimeZone = TimeZone.getTimeZone("UTC")
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        simpleDateFormat.timeZone = currentTimeZone
        val dateString = simpleDateFormat.format(Date())
        val value: PreferencesController.PreferencesValue
        if (bookmarked) {
            bookmarkImageView!!.setImageResource(DrawableRes.bookmarkOff)
            bookmarked = false
            value = PreferencesController.PreferencesValue(catalogueItem!!.id, dateString, !bookmarked)
        } else {
            bookmarkImageView!!.setImageResource(DrawableRes.bookmarkOn)
            bookmarked = true
            value = PreferencesController.PreferencesValue(catalogueItem!!.id, dateString, !bookmarked)
        }
        preferencesController.addSinglePref("bookmarks", value)
    }

    private lateinit var realmDB: RealmStore

    /**
     * Realm change listener: takes the first result, or null if the item is gone, and redraws; on
     * null, updateViews returns early, so the screen keeps its last content.
     */
    private fun onItemQueryChanged(items: RealmResults<CatalogueItem>, changeSet: OrderedCollectionChangeSet?) {
        catalogueItem = items.firstOrNull()
        updateViews()
    }
    
    /**
     * True while a register or enrol request is in flight; updateViews ANDs it into the button's
     * enabled state.
     */
    private var loading = false
    /**
     * Sets loading and redraws first, so the button is disabled before the request is sent and a
     * second tap cannot start another request; both callbacks clear loading again.
     */
    private fun registerInterest() {
        loading = true
        updateViews()

        val app = (activity as BaseActivity).agyliaApplication
        val apiClient = ApiClient(app)

        val userUid = app.userProfileService.getUserUID()
        // catalogueItem must be non-null here, or the !! throws.
        apiClient.registerInterest(userUid, catalogueItem?.id!!,
            object : Callback<Void> {
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    // A failure only re-enables the button; the registration state shown does not
                    // change.
                    loading = false
                    updateViews()
                }

                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    loading = false
                    // After a successful registration the fragment stops listening for catalogue
                    // updates; the catalogue refreshed below reloads the item with the registration.
                    app.catalogueService.setListener(null)
                    // Once the fragment has left its activity, nothing below runs; the listener
                    // has already been cleared and loading reset either way.
                    activity ?: return
                    updateViews()
                    // the catalogue again, now with the registration, which the item query shows
                    (activity as HomeActivity).refreshCatalogue()
                }
            }
        )
    }

    /**
     * Set synchronously in onViewCreated and replaced on each query change; while it is null,
     * updateViews and showEnrolDialog do nothing.
     */
    private var catalogueItem: CatalogueItem? = null

    /**
     * Rebuilds the whole screen, including a new sessions adapter, on every call; safe to call
     * repeatedly from callbacks, and does nothing once the fragment has left its activity.
     */
    private fun updateViews() {
        val catalogueItem = catalogueItem ?: return
        activity ?: return

        titleTextView.text = catalogueItem.name
        val headingImage = catalogueItem.imageUrl
        Picasso.get().load(headingImage).fit().centerCrop().into(headingImageView)
        val markwon = Markwon.create(requireContext())
        catalogueItem.description?.let {  markwon.setMarkdown(descriptionTextView, it) }

        // Sessions filtered on end date and status, latest start date first
        val sessions = catalogueItem.sessions?.where()
                ?.greaterThan("endDate", Date())
                ?.or()
                ?.equalTo("status", Session.statuses.upcoming)
                ?.or()
                ?.equalTo("status", Session.statuses.open)
                ?.sort("startDate", Sort.DESCENDING)
                ?.findAll()?.toList()
        // The three conditions are ORed, so a session is kept if it ends after now or its status
        // is upcoming or open; an open session whose end date has passed still appears. A null
        // sessions list gives an empty adapter.
        sessionsAdapter = SessionsAdapter(this, sessions ?: arrayListOf())
        itemsRecyclerView.adapter = sessionsAdapter

        // A registrationStatus equal to registrationTag shows the disabled registered state with
        // no click listener; any other value offers registration, enabled only for a signed-in
        // user.
        if (catalogueItem.registrationStatus.equals(CatalogueItem.constants.registrationTag)) {
            registerInterestButton.isEnabled = false
            registerInterestButton.setText(StringRes.registered)
            registerInterestButton.setBackgroundColor((activity as HomeActivity).resources.getColor(ColorRes.buttonDisabled))
            registerInterestButton.setTextColor(Color.BLACK)
            registerInterestButton.setOnClickListener(null)
        } else {
            val app = activity?.application as AgyliaApplication
            registerInterestButton.isEnabled = app.userProfileService.isSignedIn()
            registerInterestButton.setText(StringRes.registerInterest)
            registerInterestButton.setOnClickListener(::onRegisterClicked)
        }
        val activity = activity as BaseActivity
        // Applied after both branches, so an in-flight request disables the button whichever
        // branch ran; for a signed-in user while loading, true && false gives false.
        registerInterestButton.isEnabled = registerInterestButton.isEnabled && !loading
        // The activity is handed the configured button on every redraw.
        activity.setActionButton(registerInterestButton)
    }

    private lateinit var sessionsAdapter: SessionsAdapter

    private fun onRegisterClicked(view: View) = registerInterest()
    
    /**
     * Returns silently unless the item and session exist, the user is signed in and the item kind
     * is not excludedKind; the session checks follow.
     */
    fun showEnrolDialog(sessionId: String) {
        val catalogueItem = catalogueItem ?: return
        val session = catalogueItem.sessions?.where()?.equalTo("id", sessionId)?.findFirst() ?: return

        val app = activity?.application as AgyliaApplication

        if (!app.userProfileService.isSignedIn()) return
        if (catalogueItem.kind == CatalogueItem.constants.excludedKind) return

        if (session.status == Session.statuses.upcoming) return
        if (session.status == Session.statuses.cancelled) return
        if (session.capacity == 0) return
        // The session must not be upcoming or cancelled, must have a capacity other than 0, must
        // not have started or ended, and, if open, must not be past its cutoff; startDate, endDate
        // and cutoffDate are assumed non-null when reached.
        if (session.startDate!!.before(Date())) return
        if (session.endDate!!.before(Date())) return
        if (session.status == Session.statuses.open && session.cutoffDate!!.before(Date())) return

        // An enrolStatus equal to unenrolAction offers enrolAction; any other value offers
        // unenrolAction.
        val action = if (session.enrolStatus == CatalogueItem.constants.unenrolAction) {
            CatalogueItem.constants.enrolAction
        } else {
            CatalogueItem.constants.unenrolAction
        }

        val enrolDialog = EnrolActionDialogFragment()
        // Dialog arguments: the session id, the action key, and a message and positive-button text
        // chosen by the action.
        val bundle = Bundle()
        bundle.putString("sessionId", sessionId)
        bundle.putString("actionKey", action)
        val positiveButtonText: String?

        if (action == CatalogueItem.constants.enrolAction) {
            bundle.putString("message", context?.getString(StringRes.enrolMessage))
            positiveButtonText = context?.getString(StringRes.enrolPositive)
        } else {
            bundle.putString("message", context?.getString(StringRes.unenrolMessage))
            positiveButtonText = context?.getString(StringRes.unenrolPositive)
        }

        bundle.putString("positiveAction", positiveButtonText)
        enrolDialog.arguments = bundle
        // This fragment becomes the dialog's target; it implements EnrolActionDialogListener,
        // whose onActionSelected sends the chosen action.
        enrolDialog.setTargetFragment(this, 0)
        enrolDialog.show(requireFragmentManager(), "EnrolActionDialogFragment")
    }

    /**
     * CatalogueService callback: a deselection is ignored, while a selection, if the fragment is
     * still attached, refreshes the home screen and redraws this item.
     */
    override fun onSelectedChanged(selected: Boolean) {
        if (!selected) return
        activity ?: return
        (activity as HomeActivity).refreshHome()
        updateViews()
    }

    /**
     * Assigned by onActionSelected from the chosen session id; reading it before then throws.
     */
    lateinit var session: Session
    private var pendingAction = ""

    /**
     * Returns before touching loading if the session id is not among the item's sessions. The
     * action is kept in pendingAction and submitted with the signed-in user's id.
     */
    override fun onActionSelected(sessionId: String, action: String) {
        this.session = catalogueItem?.sessions?.where()?.equalTo("id", sessionId)?.findFirst() ?: return

        loading = true
        updateViews()

        val app = (activity as BaseActivity).agyliaApplication
        val apiClient = ApiClient(app)

        pendingAction = action

        val userUid = app.userProfileService.getUserUID()
        apiClient.submitAction(userUid, sessionId, pendingAction,
                object : Callback<Void> {
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        loading = false
                        updateViews()
                        // On failure, the fragment stops listening to the catalogue service.
                        app.catalogueService.setListener(null)
                    }

                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        loading = false
                        activity ?: return
                        // Unlike registerInterest, a success here makes this fragment the service
                        // listener before the catalogue refresh, so the refresh can report back
                        // through onSelectedChanged.
                        app.catalogueService.setListener(this@EventItemFragment)
                        updateViews()
                        (activity as HomeActivity).refreshCatalogue()
                    }
                }
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.eventItemFragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // itemQuery is assigned in onViewCreated, so this assumes the view was created; removing
        // the listener stops query changes from calling updateViews after the view is gone.
        itemQuery.removeAllChangeListeners()
    }

    private lateinit var itemQuery: RealmResults<CatalogueItem>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // HomeActivity must host this fragment; otherwise the cast or the !! throws.
        preferencesController = (activity as HomeActivity).getPreferencesController()!!
        attachmentsSheet = AttachmentSheet()
        titleTextView = view.findViewById(ResourceIds.titleTxt)
        headingImageView = view.findViewById(ResourceIds.expandedImage)
        descriptionTextView = view.findViewById(ResourceIds.descriptionTxt)
        registerInterestButton = view.findViewById(ResourceIds.registerInterest)
        itemsRecyclerView = view.findViewById<RecyclerView>(ResourceIds.sessionsList)
        
        downloadBtn = view.findViewById(ResourceIds.downloadBtn)
        // The download button is hidden and gets no listener here.
        downloadBtn.visibility = View.INVISIBLE

        likeImageView = view.findViewById(ResourceIds.likeImage)
        // post defers each refresh until the view's message queue runs it, which is after
        // catalogueItem is assigned further down in this method.
        likeImageView!!.post{ refreshLikeIcon() }
        bookmarkImageView = view.findViewById(ResourceIds.bookmarkImage)
        bookmarkImageView!!.post{ refreshBookmarkIcon() }
        likeImageView!!.setOnClickListener(::onLikeClicked)
        bookmarkImageView!!.setOnClickListener(::onBookmarkClicked)
        itemsRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        itemsRecyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        view.findViewById<Toolbar>(ResourceIds.toolbar).setNavigationOnClickListener(::onNavigationClicked)
        realmDB = (activity as BaseActivity).realmStore
        // The id must be present as a String argument; a missing argument or another type throws.
        val id = requireArguments().getSerializable("catalogueItemId") as String
        // Async query whose later results arrive through onItemQueryChanged.
        itemQuery = realmDB.getCatalogueItemsAsync(id)
        // loadAttachments and the icon refreshes need catalogueItem before the async listener
        // fires, so it is read at once too.
        catalogueItem = realmDB.getCatalogueItem(id)
        itemQuery.addChangeListener(::onItemQueryChanged)
        loadAttachments()
    }

    fun loadAttachments() {
        val app = (activity as HomeActivity).agyliaApplication
        val apiClient = ApiClient(app)

        // Relies on catalogueItem having been read synchronously in onViewCreated.
        apiClient.getAttachments(catalogueItem!!.id, object : Callback<List<Attachment>> {
            override fun onResponse(call: Call<List<Attachment>>, response: Response<List<Attachment>>) {
                // an answer arriving after the view went has nothing to show
                view ?: return
                if (response.isSuccessful) {
                    // A successful but empty list leaves the count view as the layout has it.
                    if (!response.body()!!.isEmpty()) {
                        val attachmentsCount = requireView().findViewById<TextView>(ResourceIds.attachmentsCount)
                        attachmentsCount.visibility = View.VISIBLE
                        val attachments = response.body()
                        // Singular only for exactly one: 1 gives "1 attachment", 3 gives "3
                        // attachments"; an empty list never reaches this line.
                        val countStr = if (attachments?.size!! > 1) " attachments" else " attachment"
                        attachmentsCount.text = attachments.size.toString() + countStr
                        // The sheet receives the list and the item id; tapping the count shows it
                        // on the activity's fragment manager.
                        attachmentsSheet!!.setAttachments(attachments, catalogueItem!!.id)
                        attachmentsCount.setOnClickListener { _-> attachmentsSheet!!.show((activity as BaseActivity).supportFragmentManager, "ModalBottomSheet") }
                    }
                } else {
                    // An error response hides the count, as onFailure does.
                    val attachmentsCount = requireView().findViewById<TextView>(ResourceIds.attachmentsCount)
                    attachmentsCount.visibility = View.INVISIBLE
                }
            }

            override fun onFailure(call: Call<List<Attachment>>, t: Throwable) {
                view ?: return
                val attachmentsCount = requireView().findViewById<TextView>(ResourceIds.attachmentsCount)
                attachmentsCount.visibility = View.INVISIBLE
            }
        })
    }
    
    /**
     * Toolbar navigation acts as the system back action.
     */
    private fun onNavigationClicked(view: View) {
        requireActivity().onBackPressed()
    }

    companion object {

    }
}
