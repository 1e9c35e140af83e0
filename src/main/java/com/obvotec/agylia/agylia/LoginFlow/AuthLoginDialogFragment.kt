/*
 * Hosts the login flow and decides which screen fills its child container. onCreateView reads the
 * HIDE argument to hide the done button, makes that button go back, and stores the scope's SSO
 * connection. onViewCreated runs after that and branches on the stored connection: null or empty
 * shows the plain form, one without "!" goes straight home, and one with "!" shows the login
 * choice screen.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R

class AuthLoginDialogFragment : Fragment() {
    private var backButton: View? = null
    /**
     * Read from the "HIDE" argument in onCreateView; when true, the done button is made invisible.
     */
    private var hidden: Boolean = false
    private var showRegistration: Boolean = false
    private var ssoConnection: String? = null

    // An SSO connection containing "!" offers the login choice screen.
    private fun hasBangSso():Boolean {
        // A local copy lets the null check smart-cast the mutable property; for example "corp!x"
        // gives true, "corp" false, and null false.
        val sso:String? = this.ssoConnection
        if (sso !=null ){
            return "!" in sso
        }
        return false
    }

    /**
     * Uses the child fragment manager, so the new screen replaces whatever currently sits in this
     * fragment's fragment_container.
     */
    fun replaceFragment(fragment: Fragment, tag: String) {
        val transaction: FragmentTransaction? = childFragmentManager.beginTransaction()
        transaction?.replace(R.id.fragment_container, fragment)
        transaction?.commit()
    }

    private var container: FrameLayout? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_auth_login, container, false)

        if (arguments != null) {
            // Any arguments bundle must carry HIDE as a Boolean; if the key is missing, the null
            // value fails the cast.
            hidden = (arguments?.getSerializable("HIDE") as Boolean)
        }
        backButton = root.findViewById(R.id.done_btn)
        if (hidden && backButton != null) {
            backButton?.visibility = View.INVISIBLE

        }
        this.container = root.findViewById(R.id.fragment_container)

        fun goBack(view:View){
            requireActivity().onBackPressed()
        }

        // The layout must contain done_btn, or the non-null assertion throws here.
        backButton!!.setOnClickListener { goBack(it) }

        // The host must be a BaseActivity and loadScope must return a scope; onViewCreated depends
        // on the ssoConnection stored here.
        val loadedScope = (activity as BaseActivity).agyliaApplication.loadScope()
        ssoConnection = loadedScope!!.ssoConnection

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (this.showRegistration) {
            (context as HomeActivity).loginController.openRegistration()
        } else {
            // An empty connection string is treated the same as no connection.
            if (ssoConnection == null || ssoConnection == ""){
                //if the SSO option is null just show plain form
                this.replaceFragment(FormsLoginDialogFragment(), "form")
            } else {
                // A named connection without "!", such as "corp", skips every login screen and
                // goes straight home.
                if (!this.hasBangSso()){
                    (activity as HomeActivity).loginController.openHomeScreen()
                } else {
                    this.replaceFragment(LoginChoiceFragment(), "form")
                }

            }
        }
    }
}
