/*
 * Offers the first step of the login flow. The forms button navigates to the forms login
 * destination through HomeActivity's navigation controller, and the skip button asks
 * HomeActivity's LoginController to open the home screen. Listeners are attached in onViewCreated,
 * once the layout inflated in onCreateView exists. Both handlers cast the activity, so the host
 * must be a HomeActivity.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds

/**
 * A simple [Fragment] subclass.
 */
class LoginChoiceFragment : Fragment() {
    companion object {
        private val TAG = LoginChoiceFragment::class.java.simpleName
        /**
         * Key string for an authentication result, visible anywhere in the same module.
         */
        internal val authResultKey = "AUTHENTICATION_RESULT"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds.login_choice, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Set up the Forms Login and Skip buttons
        view.findViewById<Button>(ResourceIds.login_forms_btn).setOnClickListener { view ->
            onFormsLoginClicked(view)
        }

        view.findViewById<Button>(ResourceIds.login_skip_btn).setOnClickListener { view ->
            onSkipClicked(view)
        }
    }

    /**
     * User clicked forms login. Navigate to the forms login screen.
     */
    private fun onFormsLoginClicked(view: View?) {
        (activity as HomeActivity).navController()?.navigate(ResourceIds.formsLoginDialogFragment, null)
    }

    /**
     * User clicked Skip login.
     */
    private fun onSkipClicked(view: View?) {
        (activity as HomeActivity).loginController.openHomeScreen()
    }
}
