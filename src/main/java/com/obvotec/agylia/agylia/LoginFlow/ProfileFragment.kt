/*
 * Shows the signed-in user's name, email, avatar and a list of profile fields, and lets the user
 * pull to refresh or open the edit screen. Setup runs in onViewCreated, where loadRegisterFields
 * filters and renames the application's field definitions, loads the avatar and calls bindProfile,
 * which fills the texts and builds the list adapter. A swipe clears the field list, fetches the
 * profile and saves it, then fetches the field definitions and runs the same load and bind steps
 * again. onResume rebinds, opens the edit screen once when the "go_to_edit" argument asks for it,
 * and offers a catalogue refresh when the activity flags one.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import login.ProfileFieldAdapter
import app.download.AppLogger

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import de.hdodenhof.circleimageview.CircleImageView

import io.realm.RealmModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import avatar.AvatarLoader

import java.util.LinkedHashMap

class ProfileFragment : Fragment() {
    /**
     * Counts avatar taps for the fragment's lifetime and is never reset, so every tap from the
     * sixth on repeats the clipboard copy.
     */
    private var avatarTapCount = 0
    lateinit var userProfile: UserProfile
    /**
     * Field definitions taken from the application; null until loadRegisterFields finds them, and
     * several methods dereference it with !!, so they need it set.
     */
    private var registerFields: Field? = null
    lateinit var recyclerView: RecyclerView
    lateinit var nameText: TextView
    lateinit var emailText: TextView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var adaptor: ProfileFieldAdapter
    lateinit var headerView: View
    /**
     * Set in onViewCreated when the arguments hold "go_to_edit" and consumed in onResume, which
     * runs later, so the edit screen opens only once the view is ready.
     */
    private var pendingEdit = false
    /**
     * Nothing in this class fills this map; clearAndReload empties it.
     */
    private val profileFieldMap = LinkedHashMap<UserProfile, ProfileField>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.fragment_profile, container, false)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        bindProfile()
        // Removing the key before clicking keeps a later resume from opening the edit screen
        // again; callOnClick does nothing when the button has no listener, as in the non-editable
        // case.
        if (pendingEdit) {
            arguments!!.remove("go_to_edit")
            pendingEdit = false
            view!!.findViewById<ImageButton>(ResourceIds.edit_button).callOnClick()
        }

        // The activity flag is cleared before the dialog is shown, so the next resume does not
        // show it a second time.
        if ((activity as BaseActivity).isRefreshRequired()) {
            (activity as BaseActivity).setRefreshRequired(false)
            showProfileUpdatedDialog()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These views must be looked up before loadRegisterFields, because it reaches bindProfile
        // and setupRecyclerView, which read these lateinit properties and would throw if they were
        // unset.
        recyclerView = view.findViewById(ResourceIds.profile_fields)
        nameText = view.findViewById(ResourceIds.name_txt)
        emailText = view.findViewById(ResourceIds.email_txt)

        // this.view is already the view passed in here.
        swipeRefreshLayout = this.view!!.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh)
        swipeRefreshLayout.setOnRefreshListener { onSwipeRefresh() }

        loadRegisterFields()

        view.findViewById<Toolbar>(ResourceIds.toolbar)
            .setNavigationOnClickListener { onBackClicked(it) }

        // When the activity forbids editing, the button stays in the layout but is hidden and gets
        // no click listener.
        if ((activity as BaseActivity).isEditable()) {
            view.findViewById<ImageButton>(ResourceIds.edit_button)
                .setOnClickListener { onEditClicked(it) }
        } else {
            view.findViewById<ImageButton>(ResourceIds.edit_button).visibility = View.INVISIBLE
        }

        if (arguments != null) {
            if (arguments?.containsKey("go_to_edit")!!) {
                pendingEdit = true
            }
        }
    }

    private fun onSwipeRefresh() {
        clearAndReload()
    }

    private fun onBackClicked(view: View) {
        activity!!.onBackPressed()
    }

    /**
     * Passes the current profile and the filtered field definitions to the edit destination;
     * userProfile must already be bound, or the lateinit read throws.
     */
    private fun onEditClicked(view: View) {
        Log.i("ProfileFragment", "onRefresh called from SwipeRefreshLayout")
        val args = Bundle()
        args.putSerializable("userProfile", userProfile)
        args.putSerializable("fields", registerFields)
        findNavController().navigate(ResourceIds.edit_profile, args)
    }


    /**
     * Rereads the definitions from the application on each call, then loads the avatar and binds
     * the profile; view!! throws if the view has already been destroyed.
     */
    fun loadRegisterFields() {
        val application = activity?.application as AgyliaApplication
        registerFields = application.registerField

        if (registerFields != null) {
            // Filtering works in place on this Field object's list, so hidden fields are gone for
            // every later reader of it.
            registerFields!!.fields.retainAll { f -> !f.isHidden }

            // Rename attribute keys to the profile's property names
            for (f in registerFields!!.fields) {
                // Any key other than these three is left unchanged.
                when (f.key) {
                    "cn" -> f.key = "name"
                    "givenName" -> f.key = "forename"
                    "sn" -> f.key = "surname"
                }
            }
        }

        loadAvatar(view!!)

        bindProfile()
    }


    // Hidden gesture: reacts once the avatar has been tapped more than five times
    private fun onAvatarTapped(view: View) {
        // Taps are counted with no time window; the sixth tap is the first to copy.
        avatarTapCount++
        if(avatarTapCount > 5) {
            // The context is cast to BaseActivity, so this throws if the fragment is hosted by
            // another activity.
            val activity = context as BaseActivity
            val application = activity.getAgyliaApplication()
            val clipboard: ClipboardManager? = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("simple text", application.fbToken)
            clipboard?.setPrimaryClip(clip)
            Toast.makeText(context, "Firebase to clipboard", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Also assigns headerView and wires the tap counter onto the avatar. The URL is built from the
     * stored profile's email and the avatar's current height; getUserProfileFromRealm()!! throws
     * if no profile is stored.
     */
    fun loadAvatar(view: View) {
        headerView = view.findViewById(ResourceIds.header_view)
        var avatar = view.findViewById<CircleImageView>(ResourceIds.avatar)

        avatar.setOnClickListener {
            onAvatarTapped(it)
        }

        val application = activity?.application as AgyliaApplication
        val avatarLoader = AvatarLoader()
        val avatarUrl = avatarLoader.getAvatarUrl(application.userProfileService.getUserProfileFromRealm()!!.email, avatar.height)

        // A failed load leaves the avatar as it was, since onBitmapFailed and onPrepareLoad do
        // nothing.
        Picasso.get().load(avatarUrl).into(object: Target{
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                // The image is set only inside the palette callback, after generation has finished
                // in the background.
                var builder: Palette.Builder = Palette.from(bitmap!!)
                builder.generate{ p ->
                    avatar.setImageBitmap(bitmap)
                }
            }

        })
    }

    /**
     * Asks the catalogue service to refresh; a toast appears only when the callback reports
     * success, and a failure shows nothing.
     */
    fun refreshProfileFromServer() {
        val application =  activity!!.application as AgyliaApplication

        application.catalogueService.refresh (object: app.catalogue.CatalogueService.RefreshCallback {
            override fun onComplete(wasSuccessful: Boolean) {
                if(wasSuccessful)
                    Toast.makeText(context, "Refresh complete", Toast.LENGTH_LONG).show()
            }
        })
    }

    fun showProfileUpdatedDialog() {
        // Shows nothing unless the host is a HomeActivity; each button hands that activity to a
        // handler that updates its refresh flag.
        if (context is HomeActivity) { // Ensure the context is HomeActivity
            val activity = context as HomeActivity
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Profile Updated")
                .setMessage("We have updated your profile, you may need to refresh your catalogue. Would you like to refresh now?")
                .setPositiveButton("Refresh") { dialog, which ->
                    onRefreshConfirmed(activity)
                }
                .setNegativeButton("Cancel ") { dialog, which ->
                    onRefreshCancelled(activity)
                }
                .setOnDismissListener { dialog ->
                    onUpdateDialogDismissed(activity)
                }
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

/**
 * Sets the activity's refresh flag before starting the catalogue refresh.
 */
private fun onRefreshConfirmed(activity: HomeActivity) {
    activity.setRefreshRequired(true)
    refreshProfileFromServer()
}

private fun onRefreshCancelled(activity: HomeActivity) {
    activity.setRefreshRequired(false)
}

/**
 * Runs whenever the dialog goes away, which also happens after either button has been pressed.
 */
private fun onUpdateDialogDismissed(activity: HomeActivity) {
    activity.setRefreshRequired(false)
    if (activity is HomeActivity && activity.isRefreshRequired()) {
        activity.setRefreshPending(true)
    }
}

    /**
     * Registered as the profile's change listener; it only writes a verbose log entry.
     */
    private fun logRealmChange(changed: RealmModel) {
        Log.v("CHANGE", "CHANGED")
    }

    /**
     * Does nothing when the user is not signed in, leaving the texts and the list as they are.
     * Each signed-in call registers another change listener and builds a new adapter.
     */
    fun bindProfile() {
        val application = activity!!.application as AgyliaApplication

        if(application.userProfileService.isSignedIn()) {
            // The stored profile: it is the one a refresh saves, and only a stored object takes a
            // change listener. This throws if signed in with no profile stored.
            userProfile = application.userProfile!!
            userProfile.addChangeListener { changed: RealmModel -> logRealmChange(changed) }
            setupRecyclerView()

            // The name joins forname and surname with a space, so "A" and "B" give "A B".
            val name = "${userProfile.forname} ${userProfile.surname}"
            val email = userProfile.email
            nameText.text = name
            emailText.text = email
        }
    }

    /**
     * Clears the field list in place before fetching; registerFields!! throws if no definitions
     * were ever loaded.
     */
    fun clearAndReload() {
        Log.i("ProfileFragment", "onRefresh called from SwipeRefreshLayout")
        profileFieldMap.clear()
        registerFields!!.fields.clear()
        fetchUserProfile()
    }

    fun setupRecyclerView() {
        // Each call makes a new layout manager and divider, and the adapter gets the current
        // profile and field list.
        val layoutManager = LinearLayoutManager(context)

        recyclerView.addItemDecoration(DividerItemDecoration(
            recyclerView.context, layoutManager.orientation))
        adaptor = ProfileFieldAdapter(activity as BaseActivity, userProfile, registerFields!!.fields)

        recyclerView.adapter = adaptor
        recyclerView.layoutManager = layoutManager
        // Building the list is the point that ends the swipe-refresh spinner. If the user is not
        // signed in it is not stopped; a failed fetch stops it in its callback.
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Requests the field definitions and stores them on the application; a failure or a
     * non-success response only stops the spinner.
     */
    fun fetchRegisterFields() {
        val application =  activity!!.application as AgyliaApplication
        var apiClient = ApiClient(application)

        apiClient.requestProfileFields(object: Callback<Field> {
            override fun onFailure(call: Call<Field>, t: Throwable) {
                call.toString()
                swipeRefreshLayout.isRefreshing = false
            }

            override fun onResponse(
                call: Call<Field>,
                response: Response<Field>
            ) {
                if (response.isSuccessful) {
                    // body()!! throws if a successful response carries no body.
                    application.registerField = response.body()!!
                    // A screen left meanwhile has no view to show them in
                    view ?: return
                    // loadRegisterFields rereads the definitions just stored and rebinds, which
                    // builds the list when the user is signed in; setupRecyclerView then builds it
                    // once more and ends the spinner.
                    loadRegisterFields()
                    setupRecyclerView()
                } else {
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        })
    }

    /**
     * Fetches the profile for the stored username, saves it, then chains to fetchRegisterFields,
     * so the list is rebuilt against the saved profile; when the user is not signed in no request
     * is made.
     */
    fun fetchUserProfile(){
        val application =  activity!!.application as AgyliaApplication
        val userService = application.userProfileService

        if(userService.isSignedIn()) {
            val apiClient = ApiClient(application)
            val username = userService.getUsername()

            apiClient.getUserProfile(username, object : Callback<UserProfile> {
                override fun onFailure(call: Call<UserProfile>, t: Throwable) {
                    // On failure the username is logged and the spinner is stopped.
                    val logger = AppLogger.getInstance()
                    logger.logEvent("HomeActivityController", "Failed to fetch user information $username", "")
                    swipeRefreshLayout.isRefreshing = false
                }

                override fun onResponse(call: Call<UserProfile>, response: Response<UserProfile>) {
                    if (response.isSuccessful) {
                        val userService = application.userProfileService
                        userService.saveUserProfileInfo(response.body()!!)
                        // A screen left meanwhile has nothing to reload
                        view ?: return
                        fetchRegisterFields()
                    } else {
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            })
        }
    }
}
