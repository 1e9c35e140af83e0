/*
 * Shows the reset-complete message with a done button, tinted in the theme's primary colour, that
 * opens the home screen through the login controller. The host must be a HomeActivity, which
 * supplies both the controller and the application theme. The try-again button is hidden, and each
 * text view is translated after its text is set.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.download.ColorParser
import app.login.LoginController
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextView
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R

class FinishedResetDialog: Fragment() {
    lateinit var loginController: LoginController
    lateinit var done:TranslatedTextView
    lateinit var errorText:TranslatedTextView
    lateinit var tryAgain:TranslatedTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val root = inflater.inflate(R.layout.fragment_finished_reset, container, false)

        val hostContext = activity
        // Fails if the host is not a HomeActivity.
        loginController = (hostContext as HomeActivity).loginController

        this.done = root.findViewById(R.id.done_btn)
        val scopeSettings = hostContext.agyliaApplication.loadTheme()
        // Both the theme and its primaryColor must be present, or the non-null assertion throws.
        done.setTextColor(ColorParser.INSTANCE.parseColor(scopeSettings?.primaryColor!!))

        this.errorText = root.findViewById(R.id.error_txt)
        // The text is set before translateText runs on this view.
        this.errorText.setText(this.getString(R.string.reset_complete))
        this.errorText.translateText()

        this.tryAgain = root.findViewById(R.id.try_again_btn)
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        tryAgain.visibility = View.INVISIBLE
        tryAgain.translateText()

        fun returnHome(view:View){
            (activity as HomeActivity).loginController.openHomeScreen()
        }

        // Tapping done leaves the reset flow and goes to the home screen.
        done.setOnClickListener { returnHome(it) }

        this.done.translateText()


        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
