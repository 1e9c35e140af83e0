/*
 * Lets the user edit profile fields in a list and sends the changes to the server. onCreate takes
 * the profile and field definitions from the arguments. onViewCreated builds a ProfileFieldAdapter
 * from them, this fragment and the pendingValues map, then attaches it to a vertical RecyclerView.
 * The fragment offers two ways to submit. submitUpdate writes to the local store only after the
 * server accepts. saveProfile writes locally first, then sends, and on success refreshes the
 * profile screens and the catalogue. Both turn the submit button back on when the request fails.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.profile.ProfileFieldAdapter
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.LoginFlow.Register.UpdateUserBody
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileFragment : Fragment() {

    private var userProfile: UserProfile? = null
    private var formFields: Field? = null
    /**
     * Set in onViewCreated; saveProfile's success path dereferences it with a non-null assertion.
     */
    var hostActivity: BaseActivity? = null
        private set
    /**
     * Assigned by initAdapter during onViewCreated; reading it earlier throws.
     */
    lateinit var editListAdaptor: ProfileFieldAdapter

    /**
     * Insertion-ordered map handed to the adapter, so entries keep the order in which they were
     * added.
     */
    private val pendingValues = LinkedHashMap<String, Any?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this.arguments != null) {
            // A missing key gives null here, but formFields must be present by the time
            // initAdapter runs its non-null assertion.
            this.userProfile = arguments!!.getSerializable("userProfile") as UserProfile?
            this.formFields = arguments!!.getSerializable("fields") as Field?
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_edit_profile, container, false)

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fun goBack(view:View){
            activity!!.onBackPressed()
        }
        view.findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { goBack(it) }

        this.hostActivity = activity as BaseActivity?

        initAdapter()


        // The adapter must be built before it is attached here, which is why initAdapter is called
        // first.
        view.findViewById<RecyclerView>(R.id.edit_list).adapter = editListAdaptor

        val layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.edit_list).layoutManager = layoutManager

    }

    fun initAdapter() {
        // Needs the fragment attached to a context and formFields set from the arguments.
        editListAdaptor= ProfileFieldAdapter(context!!, userProfile, this, formFields!!, pendingValues)

    }

    fun submitUpdate(values: LinkedHashMap<String, Any?>){
        // The profile map must hold the username under "username" as a String, or the cast throws.
        val user = userProfile!!.profile["username"] as String
        val body = UpdateUserBody(values, user)

        //submit the update
        val application = activity?.application as AgyliaApplication
        val api = ApiClient(application)
        // The callbacks run after the request finishes, when the fragment may no longer have a
        // view.
        api.updateUser(body, object : Callback<Void?> {
            override fun onFailure(call: Call<Void?>, throwable: Throwable) {
                // A screen left meanwhile has nothing to show or turn back on
                view ?: return
                (activity as HomeActivity).loginController.showError(throwable.toString())
                // Turns the submit button back on so the user can try again.
                val submitButton = requireView().findViewById<Button>(R.id.submit_btn)
                submitButton.isEnabled = true
            }

            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                if (response.isSuccessful) {
                    // The postcode picked on the map is stored locally too, as the other edits are
                    val thisProfile = application.userProfile!!
                    // putAll overwrites matching keys only; sending {"city": "Leeds"} replaces the
                    // stored city and leaves every other field as it was.
                    thisProfile.profile.putAll(values)
                    application.realmDB.updateUserProfile(thisProfile)
                }

            }
        })
    }

    fun saveProfile(values: java.util.HashMap<String, Any>) {
        val user = userProfile!!.profile["username"] as String
        // The caller must pass a LinkedHashMap at runtime, since any other HashMap fails this
        // cast.
        val body = UpdateUserBody(values as LinkedHashMap<String, Any?>, user)

        val application = activity!!.application as AgyliaApplication
        val api = ApiClient(application)

        //get the own side user profile from AgyliaApplication.
        val thisProfile = application.userProfile!!
        val newFields = thisProfile.profile

        //new fields
        newFields.putAll(values)

        //send off our changes

        application.realmDB.updateUserProfile(thisProfile)

        api.updateUser(body, object : Callback<Void?> {
            override fun onFailure(call: Call<Void?>, throwable: Throwable) {
                // A screen left meanwhile has nothing to show or turn back on
                view ?: return
                (activity as BaseActivity).loginController.showError(throwable.toString())
                val submitButton = requireView().findViewById<Button>(R.id.submit_btn)
                submitButton.isEnabled = true
            }

            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                if (response.isSuccessful) {
                    //update profile screen object
                    val hostFragment = hostActivity!!.supportFragmentManager.fragments[0] as NavHostFragment
                    // Takes the fragments held by the child manager of the activity's first
                    // top-level fragment, which is expected to be the navigation host.
                    val fragments = hostActivity!!.supportFragmentManager.fragments[0].childFragmentManager.fragments

                    var backProfile: ProfileFragment? = null
                    // If several ProfileFragments are present, the last one found is the one
                    // rebound; every AccountDialogFragment reloads its profile.
                    for (fragment in fragments){

                        if (fragment is ProfileFragment){
                            backProfile = fragment
                        }
                        if (fragment is AccountDialogFragment){
                            fragment.loadUserProfile()
                        }
                    }

                    // When no profile screen is present, nothing is rebound.
                    backProfile?.bindProfile()

                    //call main activity refresh
                    (hostActivity as HomeActivity).refreshCatalogue()

                }

            }
        })
    }


}
