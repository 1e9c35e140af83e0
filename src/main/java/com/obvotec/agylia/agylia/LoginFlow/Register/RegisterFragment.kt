package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.ColorRes
import com.obvotec.agylia.agylia.CustomUi.TranslatedButton
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextInputLayout
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.StringRes
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import app.login.ConfigListAdapter
import app.profile.FieldListAdapter
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.regex.Matcher
import java.util.regex.Pattern

// Register screen.
//
// Builds up the sign-up form by pulling the active profile fields from
// PAPI, then handling validation (password rules, accept toggle) and the
// "submit" trampoline into LoginController.openForm.
class RegisterFragment : Fragment() {
    // Root view for this fragment instance.
    private var rootView: View? = null
    // Remembered field definitions (from PAPI registration profile).
    lateinit var field : Field
    // RV list of fields.
    lateinit var fieldsList : RecyclerView
    // RV list of configs.
    lateinit var configList : RecyclerView
    // Switch the user turns on to accept the terms.
    lateinit var acceptSwitch : Switch
    // Adapts a field for the RV list.
    lateinit var fieldListAdaptor : FieldListAdapter
    // Field name for each field id, for submission.
    private val fieldNames = linkedMapOf<String, String>()
    // Stores the values for each field, keyed by field name.
    private val fieldValues = linkedMapOf<String, Any>()
    // Ordered legal info entries read from the files dir.
    private var legalOrder = arrayListOf<String>()
    
    // Inflates the root layout for the register fragment.
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?) = inflater.inflate(LayoutIds.fragment_register, group, false)
    
    // Reads the flag passed in from the parent login flow that tells us to treat
    // the email address as the username too.
    private fun getUseEmailAsUsername() : Boolean? = this.arguments?.getBoolean("useEmailAsUsername")
    
    // Accessors for the form data.
    fun getFieldNames() : LinkedHashMap<String, String> = fieldNames
    fun getFieldValues() : LinkedHashMap<String, Any> = fieldValues
    
    // Simple regex-based email check.
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
    // Checks the password against the regex from the string resources.
    fun matchesPasswordPolicy(password: String): Boolean {
        // The regex is compiled on every call. matches() requires the whole password to fit the
        // pattern, not just part of it.
        val pattern : Pattern = Pattern.compile(this.activity?.resources?.getString(StringRes.password_regex))
        val matcher : Matcher = pattern.matcher(password)
        return matcher.matches()
    }
    
    // Wires up the adapter that renders every profile field in the list.
    fun initFieldAdapter(field: Field?) {
        if (this.context != null) {
            // The field argument is asserted non-null. The adapter writes into the same
            // fieldValues map that updateSubmitButton checks.
            this.fieldListAdaptor = FieldListAdapter(this.context!!, this, field!!, this.fieldValues)
        }
    }
    
    // Lets links in the view's text be clicked.
    fun attachLinkView(view: TextView) {
        (activity as BaseActivity).setupLinkView(view)
    }
    
    // Stores a value for the given field in the map of field values.
    fun putFieldValue(field: String, value: Any) { fieldValues.put(field, value) }
    
    // Reads the ordered list of legal info entries from the app's files dir.
    private fun loadLegalOrder() : ArrayList<String> {
        val allPaths = arrayListOf<String>()
        // The entries are read line by line, keeping the file's order.
        val filePath = this.activity?.filesDir?.absolutePath + "/legal-info/order.txt"
        try {
            BufferedReader(FileReader(filePath)).apply {
                while (true) {
                    val currentLine = readLine() ?: break
                    allPaths.add(currentLine)
                }
                // close() is reached only when reading finishes without an exception.
                close()
            }
        } catch (e : Exception) {
            // Missing or unreadable file: return what was read so far.
        }
        // If the file is missing or a read fails, the entries read so far are returned, possibly
        // none.
        return allPaths
    }
    
    // Entry point after the view is created; stash references and populate fields.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.rootView = view
        this.fieldsList = view.findViewById(ResourceIds.fields_list)
        val application = activity?.application as AgyliaApplication
        val scope = application.loadScope()

        scope!!.registration
        
        // The flag is read from the arguments. Missing arguments give null, which is treated the
        // same as false.
        if (getUseEmailAsUsername() == true) {
            // The hint is swapped to the email hint so the username input is presented as an email
            // address.
            val usernameInputLayout: TextInputLayout = this.requireView().findViewById<TranslatedTextInputLayout>(ResourceIds.username_input_layout)
            usernameInputLayout.hint = this.activity?.resources?.getString(StringRes.email_hint)
            // Redraw the username field after the hint change.
            val usernameEditText: TextInputEditText = this.requireView().findViewById(ResourceIds.username_input)
            usernameEditText.invalidate()
        }
        
        try {
            // loadLegalOrder already catches its own exceptions, so this handler is not reached
            // from the read itself.
            legalOrder = loadLegalOrder()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        
        view.findViewById<View>(ResourceIds.back_button).setOnClickListener { handleBackClick(this, it) }
    
        // Username and Password are seeded with the current input text so they take part in
        // updateSubmitButton's empty-value check from the start.
        fieldValues.put("Username", this.requireView().findViewById<TextInputEditText>(ResourceIds.username_input).text.toString())
        fieldValues.put("Password", this.requireView().findViewById<TextInputEditText>(ResourceIds.password_input).text.toString())
        
        this.requireView().findViewById<TextInputEditText>(ResourceIds.username_input).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // With email-as-username on, an invalid address shows an error, and the submit
                    // button keeps whatever state it had before.
                    if (getUseEmailAsUsername() == false || isValidEmail(s.toString())) {
                        updateSubmitButton()
                    } else {
                        this@RegisterFragment.requireView().findViewById<TextInputEditText>(ResourceIds.username_input).setError("Enter a valid email address", null)
                    }
                    // The stored username follows every keystroke, whether or not the address is
                    // valid.
                    fieldValues.put("Username", this@RegisterFragment.requireView().findViewById<TextInputEditText>(ResourceIds.username_input).text.toString())
                }
        })
        
        this.requireView().findViewById<TextInputEditText>(ResourceIds.password_input).addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(s: Editable) { }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Username is rewritten here as well, so both credentials are current whenever
                    // the password changes.
                    fieldValues.put("Username", this@RegisterFragment.requireView().findViewById<TextInputEditText>(ResourceIds.username_input).text.toString())
                    fieldValues.put("Password", this@RegisterFragment.requireView().findViewById<TextInputEditText>(ResourceIds.password_input).text.toString())
                    updateSubmitButton()
                }
            })
        
        // Let links in the accept switch's label be clicked.
        this.acceptSwitch = view.findViewById(ResourceIds.agree_switch)
        // The switch's label text gets the activity's link handling.
        attachLinkView(acceptSwitch)
        // Toggling the accept switch re-runs the full form check. The button is enabled only while
        // the switch is on.
        this.acceptSwitch.setOnCheckedChangeListener { button, isChecked -> handleAcceptChanged(this, button, isChecked) }
        
        // The fields arrive asynchronously. The list adapter and the empty starting values are
        // installed in FieldsCallback.onResponse.
        this.fetchProfileFields()
        
        // Lists the legal info entries.
        val loginController = (this.activity as HomeActivity).getLoginController()
        this.configList = view.findViewById(ResourceIds.config_list)
        // legalOrder is loaded earlier in onViewCreated, so the adapter starts with the entries
        // already read.
        configList.adapter = ConfigListAdapter(loginController, legalOrder)
        val manager = LinearLayoutManager(this.context)
        this.configList.layoutManager = manager
        
        // Re-check the form once the button has been laid out.
        this.requireView().findViewById<TranslatedButton>(ResourceIds.register_button).post { refreshAfterLayout(this) }
    }
    
    // Checks the password, username, accept switch and every field value.
    // Enables the submit button only when all of them are filled in and valid.
    fun updateSubmitButton() {
        var containsAllValidValues = true
        
        // Re-check the password field against the policy.
        if(matchesPasswordPolicy(this.requireView().findViewById<TextInputEditText>(ResourceIds.password_input).text.toString())) {
            this.requireView().findViewById<TextInputEditText>(ResourceIds.password_input).error = null
        } else {
            containsAllValidValues = false
            val baseActivity: BaseActivity = this.activity as HomeActivity
            this.requireView().findViewById<TextInputEditText>(ResourceIds.password_input).setError(this.activity?.resources?.getString(StringRes.password_error)?.let { baseActivity.translate(it) }, null)
        }
        
        if(this.requireView().findViewById<TextInputEditText>(ResourceIds.username_input).text!!.isEmpty()) { containsAllValidValues = false }
        
        if (!acceptSwitch.isChecked) { containsAllValidValues = false }
        
        // This scans every stored value, including Username, Password and the profile fields set
        // to "" on load.
        for(value in fieldValues.values) {
            if (value.toString().isEmpty()) {
                containsAllValidValues = false
            }
        }
        
        if (containsAllValidValues) {
            this.requireView().findViewById<TranslatedButton>(ResourceIds.register_button).isEnabled = true
            // Enable colors to make it clear it's active and can be pressed
            this.requireView().findViewById<TranslatedButton>(ResourceIds.register_button).setBackgroundColor((activity as HomeActivity).resources.getColor(ColorRes.button_enabled_background))
            this.requireView().findViewById<TranslatedButton>(ResourceIds.register_button).setTextColor((activity as HomeActivity).resources.getColor(ColorRes.button_enabled_text))
            // A click listener exists only while the form is valid. In the invalid branch it is
            // removed and the button is disabled.
            this.requireView().findViewById<TranslatedButton>(ResourceIds.register_button).setOnClickListener { view -> submitRegistration(this, view) }
        } else {
            this.requireView().findViewById<TranslatedButton>(ResourceIds.register_button).setOnClickListener(null)
            this.requireView().findViewById<TranslatedButton>(ResourceIds.register_button).isEnabled = false
            // Disable colors to make it clear you can't click on it yet
            this.requireView().findViewById<TranslatedButton>(ResourceIds.register_button).setTextColor(ResourcesCompat.getColor(resources, ColorRes.button_disabled_text, null))
            this.requireView().findViewById<TranslatedButton>(ResourceIds.register_button).setBackgroundColor(ResourcesCompat.getColor(resources, ColorRes.button_disabled_background, null))
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState) }
    override fun onDestroyView() { super.onDestroyView() }
    
    // Re-evaluates the submit button whenever the screen comes back.
    override fun onResume() {
        super.onResume()
        // Walks the current field keys; nothing is done with them.
        val keys = ArrayList(this.fieldValues.keys)
        for (i in 0 until keys.size) {
            val key = keys[i]
        }
        // The form is re-validated on every resume, so the button matches the inputs as they are
        // now.
        updateSubmitButton()
    }
    
    // Grabs all the fields from PAPI, and renders them all in a list view.
    private fun fetchProfileFields() {
        val application = activity?.application as AgyliaApplication
        val apiClient = ApiClient(application)
        apiClient.requestProfileFields(FieldsCallback(application, this))
    }
    
    class FieldsCallback(private val application: AgyliaApplication, private val fragment: RegisterFragment) : Callback<Field> {
        override fun onFailure(call: Call<Field>, t: Throwable) {
            // A failure is shown, unless the screen was left meanwhile.
            call.toString()
            fragment.activity ?: return
            (fragment.activity as HomeActivity).getLoginController().showError(t.toString())
        }
        
        override fun onResponse(call: Call<Field>, response: Response<Field>) {
            if (response.isSuccessful) {
                // A successful response is assumed to carry a body; a null body throws here.
                val registerField: Field = response.body()!!
                application.registerField = registerField
                fragment.field = application.registerField!!
                // Hidden fields are filtered out here, and the isHidden check inside the loop
                // repeats that rule on the copy.
                val fields = fragment.field.fields!!.filter { !it.isHidden }
                val copy = arrayListOf<ProfileField>()
                copy.addAll(fields)
                
                // Drop hidden fields (and the mail field when the email is the username)
                // and record each remaining field's name by its id.
                var i = 0
                
                // Each pass either removes an entry and restarts from index 0, or records one
                // entry and advances i, so the loop ends once every remaining entry has been
                // recorded. Restarting re-records earlier ids, but the id-to-name pairs are the
                // same, so the map is unchanged.
                while(i < copy.size) {
                    if (copy.size >= 1 && copy[i].isHidden) {
                        copy.remove(copy[i])
                        i = 0
                    }
                    if (copy.size >= 1) {
                        // When the email doubles as the username, the profile's "mail" field is
                        // dropped from the list. Its value is instead supplied from the username
                        // input at submit time.
                        if (fragment.getUseEmailAsUsername() == true && copy[i].name == "mail") {
                            copy.remove(copy[i])
                            i = 0
                        }
                        if (copy.size >= 1) {
                            fragment.getFieldNames().put(copy[i].id, copy[i].name)
                            i++
                        }
                    }
                }
                // Start every remaining field with an empty value.
                if(copy.size>=1) for (i in copy.indices) {
                    // Every kept field is keyed by its name, as FieldListAdapter writes its value,
                    // with an empty string. updateSubmitButton treats any empty value as invalid,
                    // so the button stays disabled until every field is filled.
                    fragment.getFieldValues()[copy[i].name] = ""
                }
                
                // The filtered list replaces the fetched one. Both the adapter and
                // submitRegistration's choice-field loop read this list.
                fragment.field.fields = copy
                // A detached fragment has no context, so the list adapter is not built.
                if (fragment.context != null) {
                    fragment.initFieldAdapter(fragment.field)
                    fragment.fieldsList.adapter = fragment.fieldListAdaptor
                    val manager = LinearLayoutManager(fragment.context)
                    fragment.fieldsList.layoutManager = manager
                }
            } else if (fragment.activity != null) {
                (fragment.activity as HomeActivity).getLoginController().showError(response.message())
            }
        }
    }
    
    // Collects the form values and hands them to the login controller.
    private fun submitRegistration(fragment: RegisterFragment, v: View) {
        // Hide the soft keyboard before submitting.
        val activity = this.activity as HomeActivity
        activity.hideSoftKeyboard(v)
        if(fragment.getUseEmailAsUsername() == true) {
            // use the email field as the login value
            fieldNames["Email Address"] = "mail"
            fieldValues["Email Address"] = this.requireView().findViewById<TextInputEditText>(ResourceIds.username_input).text.toString()
        }
        // Choice fields keep their value in a spinner tagged with the field name.
        for (field in this.field.fields!!) {
            if (field.type == "Choice") {
                // Each choice field's spinner is found by the field name used as its view tag, and
                // the selected item's text is stored under that name.
                val spinner = this.rootView!!.findViewWithTag<Spinner>(field.name)
                val name = spinner.selectedItem.toString()
                this.fieldValues[field.name] = name
            }
        }
        (this.activity as HomeActivity).getLoginController().openForm(fieldNames, fieldValues)
    }
    // Back button.
    private fun handleBackClick(fragment: RegisterFragment, view: View) {
        // Back is delegated to the activity's back handling.
        fragment.activity!!.onBackPressed()
    }
    
    private fun handleAcceptChanged(fragment: RegisterFragment, button: CompoundButton?, isChecked: Boolean) {
        fragment.updateSubmitButton()
    }
    
    /**
     * Re-checks the form after the register button has been laid out.
     */
    private fun refreshAfterLayout(fragment: RegisterFragment) {
        fragment.updateSubmitButton()
    }
}
