/*
 * Shows a user name field and a reset button that stays disabled, with inactive colours, until the
 * field holds text. Each edit reaches updateButtonState through the inner TextWatcher, which
 * restyles the button. A click hands the typed name to the LoginController taken from the hosting
 * BaseActivity. The done button leaves through the activity's back handling. rootView and userName
 * are set in onCreateView, so updateButtonState and the click handlers depend on it having run
 * first.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import app.login.LoginController
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedButton
import com.obvotec.agylia.agylia.R

class ResetPasswordFragment : Fragment() {
    lateinit var rootView: View
    lateinit var userName: EditText
    lateinit var loginController: LoginController
    /**
     * Inner, not nested, so the watcher can call this fragment's updateButtonState.
     */
    private val userNameWatcher = UserNameWatcher()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater!!.inflate(R.layout.reset_password_layout, container, false)
        loginController = (activity as BaseActivity).getLoginController()

        userName = rootView.findViewById<EditText>(R.id.user_name_txt)
        // The button starts disabled before any text exists; the posted update below then sets the
        // real state.
        rootView.findViewById<TranslatedButton>(R.id.resetPasswordButton).isEnabled = false
        rootView.findViewById<TranslatedButton>(R.id.resetPasswordButton).setTextColor(ResourcesCompat.getColor(resources, R.color.inactive, null))

        rootView.findViewById<TranslatedButton>(R.id.resetPasswordButton)
            .setOnClickListener(this::onResetClicked)
        userName.addTextChangedListener(userNameWatcher)
        rootView.findViewById<View>(R.id.done_btn).setOnClickListener(this::onBackClicked)

        // Posting runs the check after onCreateView returns, so it sees the field's text at that
        // point rather than only the empty starting state.
        rootView.post {
            updateButtonState()
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
    }


    /**
     * Only an exact empty string disables the button, so a single space, " ", enables it.
     */
    fun updateButtonState() {
        if (userName.text.toString() == "") {
            rootView.findViewById<TranslatedButton>(R.id.resetPasswordButton).isEnabled = false
            rootView.findViewById<TranslatedButton>(R.id.resetPasswordButton).setTextColor(
                ResourcesCompat.getColor(resources, R.color.inactive, null)
            )
            // In the disabled state the text uses the inactive colour on the active background;
            // the enabled branch uses active text on the enabled background.
            rootView.findViewById<TranslatedButton>(R.id.resetPasswordButton)
                .setBackgroundColor(ResourcesCompat.getColor(resources, R.color.active, null))
        } else {
            rootView.findViewById<TranslatedButton>(R.id.resetPasswordButton).isEnabled = true
            rootView.findViewById<TranslatedButton>(R.id.resetPasswordButton).setTextColor(
                ResourcesCompat.getColor(
                    resources,
                    R.color.active,
                    null
                )
            )
            rootView.findViewById<TranslatedButton>(R.id.resetPasswordButton)
                .setBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.enabled,
                        null
                    )
                )
        }
    }

    private inner class UserNameWatcher : TextWatcher {
        /**
         * Only afterTextChanged does any work; it fires on deletions too, so clearing the field
         * disables the button again.
         */
        override fun afterTextChanged(s: Editable?) {
            updateButtonState()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    private fun onResetClicked(view: View) {
        // The text is passed as typed, with no trimming.
        loginController.openUserProfile(userName.text.toString())
    }

    private fun onBackClicked(view: View) {
        // If the fragment is detached, activity is null and the click does nothing.
        activity?.onBackPressed()
    }
}
