/*
 * Builds the account screen: the user's name, email and avatar, rows that open bookmarks, likes,
 * certificates, approvals and storage through the activity's LoginController, and a list of
 * configuration entries. onCreate reads ordered lines from a user-info file. onCreateView binds
 * the views and hides rows that the application config turns off. onViewCreated translates visible
 * text and may forward straight to the profile screen, and onResume builds the config list from
 * the lines read earlier. The views are lateinit, so any method touching them must run after
 * onCreateView.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import avatar.AvatarLoader
import app.login.ConfigListAdapter
import app.login.LoginController
import app.nav.FragmentNavKt
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

class AccountDialogFragment : Fragment() {

    companion object {}


    lateinit var loginController: LoginController
    lateinit var logout: View

    lateinit var userName: TextView
    lateinit var userEmail: TextView
    lateinit var storageButton: View
    lateinit var doneButton: TextView
    lateinit var imageView: ImageView
    lateinit var configList: RecyclerView
    lateinit var userHolder: View
    /**
     * Stays empty when the order file cannot be read, and onResume hands it to ConfigListAdapter.
     */
    private var orderLines = ArrayList<String>()
    /**
     * When this argument key is present, the user is sent on to the profile screen along with the
     * edit flag.
     */
    private val GO_TO_EDIT_KEY = "go_to_edit"
    /**
     * Reads the file at filesDir/user-info/order.txt as one entry per line, in file order. A
     * missing file throws FileNotFoundException, which is an IOException that onCreate catches.
     */
    private fun readOrderFile(): ArrayList<String> {
        var filePath: String = ""
        filePath = "${activity?.filesDir?.absolutePath}/user-info/order.txt"
        val fileReader = FileReader(filePath)
        val bufferedReader = BufferedReader(fileReader)
        val lines = ArrayList<String>()
        var line: String? = null
        // readLine returns null at the end of the file, and each line is copied into line before
        // the test.
        while (bufferedReader.readLine().also({ line = it }) != null) {
            line?.let { lines.add(it) }
        }
        bufferedReader.close()

        return lines
    }
    /**
     * Walks the tree depth first and replaces the text of every TextView leaf with
     * BaseActivity.translate of its current text, and Buttons are included since they extend
     * TextView. ViewGroups are only descended into, never translated.
     */
    fun translateViews(viewGroup: ViewGroup) {
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is ViewGroup) {
                // If child is a ViewGroup, recursively call translateViews for its children
                translateViews(child)
            } else if (child is TextView) {
                child?.let {
                    // Apply translation to child views
                    it.setText((activity as BaseActivity).translate(it.text.toString()))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs here so that orderLines is filled before onResume builds the list.
        try {
            orderLines = readOrderFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val layoutId = LayoutIds.fragment_account_dialog
        val rootView = inflater.inflate(layoutId, container, false)

        (activity as BaseActivity).agyliaApplication.scope?.theme?.primaryColor

        loginController = (activity as BaseActivity).loginController


        val application = (activity as BaseActivity).application as AgyliaApplication

        logout = rootView.findViewById<View>(ResourceIds.logout_btn)
        doneButton = rootView.findViewById(ResourceIds.done_btn)
        storageButton = rootView.findViewById<View>(ResourceIds.manage_storate_btn)

        userName = rootView.findViewById<TextView>(ResourceIds.user_name_txt)
        userEmail = rootView.findViewById<TextView>(ResourceIds.user_email_txt)
        val cpd = rootView.findViewById<RelativeLayout>(ResourceIds.cpd_layout)
        val certificates = rootView.findViewById<RelativeLayout>(ResourceIds.certificates_layout)
        val actionRequiredLayout = rootView.findViewById<RelativeLayout>(ResourceIds.action_required_layout)
        userHolder = rootView.findViewById<View>(ResourceIds.user_holder)

        userHolder.setOnClickListener {
            FragmentNavKt.findNavController(this).navigate(ResourceIds.userProfileDialogFragment)
        }
        logout.setOnClickListener { loginController.handleLogout() }

        doneButton.setOnClickListener {
            activity?.onBackPressed()
        }

        storageButton.setOnClickListener {
            loginController.openManageStorage()
        }

        // A null config counts as false here and in the certificates check, so the row is hidden.
        if (application.loadConfig()?.showCPD == true) {
            // The cast to HomeActivity is reached only when CPD is shown, and tapping the row
            // closes the home drawer.
            val homeActivity: HomeActivity = activity as HomeActivity
            cpd?.setOnClickListener {
                homeActivity.getDrawer().close()
            }
        } else cpd?.visibility = View.GONE
        if (application.loadConfig()?.showCerts == true) {
            certificates?.setOnClickListener { loginController.openDashboard() }
        } else certificates?.visibility = View.GONE

        rootView.findViewById<RelativeLayout>(ResourceIds.bookmarks_layout)?.setOnClickListener {
            loginController.openBookmarks()
        }
        rootView.findViewById<RelativeLayout>(ResourceIds.likes_layout)?.setOnClickListener {
            loginController.openLikesPreferences()
        }
        // Unlike the two checks above, a null config throws here rather than hiding the row.
        if (application.loadConfig()!!.showApprovals) {
            actionRequiredLayout?.setOnClickListener { loginController.openPendingApprovals() }
        } else actionRequiredLayout?.visibility = View.GONE
        imageView = rootView.findViewById<ImageView>(ResourceIds.avatar_img)
        configList = rootView.findViewById(ResourceIds.config_list)

        // Runs after imageView, userName and userEmail are bound above, since it writes into them.
        loadUserProfile()
        val manufacturer = Build.MANUFACTURER
        // For this package, the three rows are made invisible but keep their space, overriding the
        // visibility set above.
        if ((activity as BaseActivity).getPackageName() == "com.agylia.apps.cim.cpd" && actionRequiredLayout != null) {
            actionRequiredLayout.visibility = View.INVISIBLE
            rootView.findViewById<RelativeLayout>(ResourceIds.bookmarks_layout).visibility =
                View.INVISIBLE
            rootView.findViewById<RelativeLayout>(ResourceIds.likes_layout)?.visibility = View.INVISIBLE
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume from the lines read in onCreate.
        configList!!.adapter = ConfigListAdapter(loginController, orderLines, "user-info")
        configList!!.layoutManager = LinearLayoutManager(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Translation starts at the root's parent, so text views beside this fragment's root in
        // the same container are translated too.
        val viewGroup: ViewGroup = view.parent as ViewGroup
        translateViews(viewGroup)

        if (arguments != null && requireArguments().containsKey(GO_TO_EDIT_KEY)) {
            val bundle = Bundle()
            // The stored value must be a Boolean, or the cast throws.
            bundle.putBoolean("go_to_edit", requireArguments().get(GO_TO_EDIT_KEY) as Boolean)
            // Removing the key stops a later view creation on the same arguments, such as
            // returning to this screen, from navigating again.
            requireArguments().remove(GO_TO_EDIT_KEY)
            FragmentNavKt.findNavController(this).navigate(ResourceIds.userProfileDialogFragment, bundle)
        }
    }

    /**
     * Throws if the activity has no user profile.
     */
    fun loadUserProfile() {
        val user = (activity as BaseActivity).userProfile
        val email = user!!.email
        val username = user.username
        val name = user.name
        AvatarLoader().loadImage(imageView)
        userName.text = name
        userEmail.text = email
    }


}
