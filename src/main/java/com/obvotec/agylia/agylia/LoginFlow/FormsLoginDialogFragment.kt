/*
 * Presents the username and password form of the login flow and forwards the user's actions to the
 * hosting HomeActivity's LoginController. onCreateView inflates the layout, binds the views, tints
 * the reset and register links with the theme's primary color, and wires the click and text
 * listeners. onViewCreated then fills the legal documents list from a file and sets the first
 * button state. One text watcher shared by both fields re-runs updateLoginButton on every edit, so
 * the login button stays enabled only while both fields hold text. The activity is cast to
 * HomeActivity throughout, so it must host this fragment.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.download.ColorParser
import app.login.LoginController
import app.login.ConfigListAdapter
import com.obvotec.agylia.agylia.ColorRes
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.google.android.material.textfield.TextInputEditText
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

class FormsLoginDialogFragment : Fragment() {

    /**
     * Inner so it can call the enclosing fragment's updateLoginButton; only afterTextChanged does
     * work, once each edit has been applied.
     */
    private inner class LoginTextWatcher : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) { }

        override fun afterTextChanged(editable: Editable) {
            updateLoginButton()
        }
    }

    lateinit var loginController: LoginController
    lateinit var loginButton: TextView
    lateinit var resetPassword: TextView
    lateinit var endPoint: TextView
    lateinit var register: TextView
    lateinit var legalList: RecyclerView
    lateinit var userName: EditText
    lateinit var password: TextInputEditText
    lateinit var rootView: View
    /**
     * Starts empty, so if loading fails it stays empty and onViewCreated hides the legal title.
     */
    private var legalDocs: ArrayList<String> = ArrayList<String>()
    private val textWatcher = LoginTextWatcher()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.login_forms, container, false).apply {
            this@FormsLoginDialogFragment.rootView = this
        }
        // Null when no theme or color is loaded, and the non-null assertions below then throw, so
        // a theme with a primary color is a precondition for this screen.
        val primaryColor = (activity as HomeActivity).agyliaApplication.loadTheme()?.primaryColor
        loginButton = rootView.findViewById(ResourceIds.login_login_btn)
        resetPassword = rootView.findViewById(ResourceIds.login_reset_pass_btn)
        resetPassword.setTextColor(ColorParser.INSTANCE.parseColor(primaryColor!!))
        register = rootView.findViewById(ResourceIds.login_register_btn)
        legalList = rootView.findViewById(ResourceIds.login_legal_list)
        register.setTextColor(ColorParser.INSTANCE.parseColor(primaryColor!!))
        userName = rootView.findViewById(ResourceIds.login_user_name_txt)
        password = rootView.findViewById(ResourceIds.login_password)
        endPoint = rootView.findViewById(ResourceIds.login_end_point_txt)
        // The register link is made invisible, still keeping its layout space, when the scope has
        // no registration value or an empty one.
        if((activity as HomeActivity).agyliaApplication.loadScope()?.registration == null || (activity as HomeActivity).agyliaApplication.loadScope()?.registration.equals(""))
            register.visibility = View.INVISIBLE
        loginController = (activity as HomeActivity).loginController
        // Disabled until the first updateLoginButton call in onViewCreated, so the form cannot be
        // submitted before the fields are checked.
        loginButton.isEnabled = false
        loginButton.setOnClickListener { view -> onLoginClicked(view) }
        resetPassword.setOnClickListener { view -> onResetPasswordClicked(view) }
        register.setOnClickListener { view -> onRegisterClicked(view) }
        userName.addTextChangedListener(textWatcher)
        password.addTextChangedListener(textWatcher)
        endPoint.text = (activity as HomeActivity).agyliaApplication.loadScope()?.host
        return view
    }

    private fun onLoginClicked(view: View?) {
        // Sends the raw field text without trimming.
        loginController.signIn(userName.text.toString(), password.text.toString())
    }

    private fun onResetPasswordClicked(view: View?) {
        loginController.openResetPassword()
    }

    private fun onRegisterClicked(view: View?) {
        loginController.openRegistration()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing order file raises FileNotFoundException, which is an IOException, so it is
        // caught here and legalDocs keeps its previous value.
        try {
            // Now that we have a view, add the ConfigListAdapter and layout manager to
            // our Recycler View.
            legalDocs = loadLegalDocs()

            legalList = view!!.findViewById(ResourceIds.login_legal_list)
            legalList.adapter = ConfigListAdapter(loginController, legalDocs)
            val layoutManager = LinearLayoutManager(context)
            legalList.layoutManager = layoutManager
        } catch (exc: IOException) {
            exc.printStackTrace()
        }

        // With no documents, for example after a failed read, the section heading is removed
        // entirely instead of sitting above an empty list.
        if (legalDocs.size < 1) {
            view!!.findViewById<TextView>(ResourceIds.login_legal_title).visibility = View.GONE
        }

        updateLoginButton()
    }

    /**
     * Returns each line of filesDir/legal-info/order.txt as one entry, in file order and including
     * blank lines; errors from opening or reading the file propagate to onViewCreated.
     */
    private fun loadLegalDocs(): java.util.ArrayList<String> {
        // Get the order file (ordered list of the legal documents).
        val path = activity?.filesDir?.absolutePath + "/legal-info/order.txt"
        val fileReader = FileReader(path)
        val bufferedReader = BufferedReader(fileReader)

        // Read the order file.
        var data = java.util.ArrayList<String>()
        var line: String? = String()
        // readLine returns null at the end of the file; also stores each non-null line before the
        // comparison, so line is never null inside the loop.
        while (bufferedReader.readLine()?.also { line = it } != null) {
            data.add(line!!)
        }
        // Close the reader.
        bufferedReader.close()
        return data
    }

    /**
     * Needs rootView, userName and password bound by onCreateView, so it is called only from
     * onViewCreated and the text watcher.
     */
    fun updateLoginButton() {
        val thisLoginButton = rootView.findViewById<TextView>(ResourceIds.login_login_btn)
        val username = userName.text.toString()
        val password = password.text.toString()
        // Only exact emptiness is checked: username " " with password "x" enables the button,
        // while username "a" with an empty password leaves it disabled.
        thisLoginButton.isEnabled = username != "" && password != ""
        val colorRes = if(loginButton.isEnabled) {
            ColorRes.buttonEnabled
        } else {
            ColorRes.buttonDisabled
        }
        loginButton.setBackgroundColor((activity as HomeActivity).resources.getColor(colorRes))
    }
}
