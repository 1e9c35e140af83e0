/*
 * Drives sign-in, sign-out and most screen navigation for a BaseActivity. Password sign-in runs
 * signIn, then handleAuthResponse, then loginUser, then fetchUserProfile, and SSO sign-in runs
 * loginWithAccessToken into loginUser; each step starts the next from an asynchronous callback.
 * loginUser keeps its result in signInResponse, which fetchUserProfile writes to the local
 * database together with the profile before reloading the main screen. logout undoes that stored
 * state in a fixed order. Many methods cast the activity to HomeActivity, so they need the
 * activity to be one.
 */
package app.login

import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import androidx.core.os.bundleOf
import androidx.navigation.NavOptions
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HTMLActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.ManageStorage.ManageStorageActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.AuthenticatorService.AuthApiClient
import com.obvotec.agylia.agylia.services.AuthenticatorService.AuthCallBody
import com.obvotec.agylia.agylia.services.AuthenticatorService.AuthResponse
import com.obvotec.agylia.agylia.services.AuthenticatorService.SignInResponse
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import app.approvals.Approval
import app.download.AppLogger
import app.download.FileUtils
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import io.realm.Realm
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.LinkedHashMap

// control logic for login fragments
class LoginController(val activity: BaseActivity) {
    /**
     * Set in loginUser's success callback and read by fetchUserProfile, so a profile fetch needs a
     * sign-in to have finished first.
     */
    var signInResponse : SignInResponse? = null
    /**
     * Holds the last profile body returned by fetchUserProfile.
     */
    var userProfile : UserProfile? = null

    /**
     * Clears all user data and then reloads the main screen; the reload runs only after cookie
     * removal finishes.
     */
    fun logout(){

        // Downloads are stopped before their files and database records are deleted below.
        activity.agyliaApplication!!.downloadManager!!.cancelAll()

         // Close and delete the local database
        activity.agyliaApplication!!.realmDB.realm.close()
        // The Realm has to be closed before deleteRealm, because Realm refuses to delete a
        // database that still has open instances.
        Realm.deleteRealm(activity.agyliaApplication!!.realmDB.buildConfig())

            // Clear Preferences Cache
        activity.preferencesController.dropPrefs()

            // Clear Downloaded Files
        val filesDirectory = activity.filesDir.canonicalPath + "/content/"
        // Only the "content" folder under filesDir is removed; other files in filesDir stay.
        val dir = File(filesDirectory)
        if(dir.exists()) {
            // The exists check skips deletion when nothing was ever downloaded.
            FileUtils.INSTANCE.deleteRecursively(dir)
        }

            // Clear Loaded Tokens
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        // Clears the activity's private preferences, which are separate from the store that
        // dropPrefs clears.
        prefs.edit().clear().apply()
        // Creates a fresh, empty database in place of the deleted one, so the configuration can be
        // written back into it on the next line.
        activity.agyliaApplication!!.initRealmDB()
        // The configuration (the services' addresses) goes back into it
        activity.agyliaApplication.updateConfig(activity.agyliaApplication.loadConfig()!!)

        // Remove all cookies
        CookieManager.getInstance().removeAllCookies {
            // Runs in the cookie-removal callback, so the session is cleared and the screen
            // reloaded only once the cookies are gone.
            dismissDialogs()
            activity.clearSession()
            activity.reloadMainScreen()
        }
    }

    // Logs out a stored non-SSO user; for SSO users only the loading view is hidden
    fun handleLogout(){
        // Reads the stored sign-in from the database; a signed-in user is expected to exist here.
        val realmStore = activity.realmStore
        val storedSignIn = realmStore!!.getSignedInUser()
        if(!storedSignIn!!.isSSO) {
            logout()
        } else {
            hideLoadingView()
        }
    }

    /**
     * The bundle passed is empty.
     */
    fun openSettings(){
        val args_bundle = Bundle()
        activity.navController()?.navigate(R.id.settings_graph, args_bundle)
    }


    /**
     * Maps the status string of a password check to the next step: only "Success" goes on to
     * loginUser with isSSO false, and every other status opens the message dialog.
     */
    fun handleAuthResponse(user : String,response: AuthResponse?){



        // The tag and message are the user name joined directly with the status, for example
        // "aliceSuccess".
        Log.d("AUTH",user+response!!.status)
        when(response.status){
            "Success" -> {
                loginUser(user,false)
            }
            "RequiresApproval" -> {
                showMessage("User requires approval")            }

            "NotFound","InvalidPassword","Locked" ->{
               // These three statuses share one message instead of naming the exact reason.
               showMessage("")
            }

            else ->{
                // Unknown statuses are shown to the user as the raw status text.
                showMessage(response.status)
            }
        }


    }

    /**
     * At most one dialog is closed per call: "reset_finished" is preferred, "login_dialog" is the
     * fallback, and if neither is found nothing happens.
     */
    fun dismissDialogs(){
       var dialog: DialogFragment? =
         activity.getFragmentManager().findFragmentByTag("reset_finished") as DialogFragment?
        if(dialog == null){
            dialog = activity.getFragmentManager().findFragmentByTag("login_dialog") as DialogFragment?
            if(dialog == null)
                return
        }
        dialog.dismiss()
    }

    /**
     * Both maps are stored as Serializable under "VALUES" and "FIELDS" for the form fragment;
     * LinkedHashMap keeps the entries in their insertion order.
     */
    fun openForm(fields_map : LinkedHashMap<String,String>,values_map : LinkedHashMap<String,Any>){

        val args_bundle = Bundle()

        args_bundle.putSerializable("VALUES",values_map)
        args_bundle.putSerializable("FIELDS",fields_map)


        (activity as HomeActivity).navController()?.navigate(R.id.formvaluesfragment, args_bundle)

    }

    private fun showLoginForm(){

        (activity as HomeActivity).navController()?.navigate(R.id.login_fragment, null)

    }

    /**
     * Opens the login error screen with the text under "message"; every failure in the sign-in
     * chain ends here.
     */
    fun showLoginError(message : String){
        val args_bundle = Bundle()
        args_bundle.run {

            putString("message",message)
        }
          (activity as HomeActivity).navController()?.navigate(R.id.login_error, args_bundle)
    }

    private fun showMessage(message: String){
        val args_bundle = Bundle()
        args_bundle.run {
            putString("message",message)
        }
        (activity as HomeActivity).navController()?.navigate(R.id.message_dialog, args_bundle)
    }

    /**
     * Bookmarks and likes share one preferences graph; the "pref" argument picks which list it
     * shows.
     */
    fun openBookmarks(){
        val args_bundle = Bundle()
        args_bundle.putString("pref","bookmarks")
        activity.navController()?.navigate(R.id.preferences_graph, args_bundle)
    }

    fun openPendingApprovals(){
        activity.navController()?.navigate(R.id.pendingapprovals_graph)
    }

    /**
     * The "state" string is passed through as given, with the approval serialized beside it.
     */
    fun openApproval(approval: Approval,state : String){
        val args_bundle = Bundle().apply {
            putSerializable("approval",approval)
            putString("state",state)

        }
        activity.navController()?.navigate(R.id.approval_graph, args_bundle)

    }

    fun openApprovalDetails(approval: Approval){
        val args_bundle = Bundle().apply {
            putSerializable("approval",approval)
        }
        activity.navController()?.navigate(R.id.approvaldetails_graph, args_bundle)
    }

    fun openLikesPreferences(){
        val args_bundle = Bundle()
        args_bundle.putString("pref","likes")
        activity.navController()?.navigate(R.id.preferences_graph, args_bundle)
    }

    fun openDashboard(){
        var args_bundle = Bundle()
        activity.navController()?.navigate(R.id.dashboard)
    }

    fun showLogin(){
        (activity as HomeActivity).navController()?.navigate(R.id.login)
    }


    fun showSsoLogin(){
        (activity as HomeActivity).navController()?.navigate(R.id.ssologinfragment)

    }
    fun showError(error : String){
        var args_bundle = Bundle()
        args_bundle.putString("message",error)
        (activity as HomeActivity).navController()?.navigate(R.id.errorfragment,args_bundle)
    }

    /**
     * Clears the activity's busy state, which hides the loading view.
     */
    fun hideLoadingView(){
        (activity as HomeActivity).setBusy(false)
    }

    fun openRegistration(){
        // True only when the scope's registration setting equals "usernameIsEmail" exactly; any
        // other value, including an empty one, gives false.
        val useEmail = activity.agyliaApplication.loadScope()!!.registration == "usernameIsEmail"
        var args_bundle = Bundle()
        args_bundle.putSerializable("useEmailAsUsername" , useEmail)
        (activity as HomeActivity).navController()?.navigate(R.id.registrationfragment,args_bundle)
    }

    fun openEmailRegistration(){
        val useEmail = activity.agyliaApplication!!.loadScope()!!.registration == "usernameIsEmail"
        var args_bundle = Bundle()
        args_bundle.putSerializable("useEmailAsUsername" , useEmail)
        (activity as HomeActivity).navController()?.navigate(R.id.emailRegistration,args_bundle)
    }
    /**
     * A null userName does nothing; otherwise downloads are cancelled and the trimmed name is sent
     * to the sign-in service.
     */
    fun loginUser(userName: String?,isSSO : Boolean){
        activity.agyliaApplication!!.downloadManager!!.cancelAll()

       val authClient = AuthApiClient(activity.agyliaApplication!!)
        userName?.let {
            authClient.signInUser(it.trim(),object : Callback<SignInResponse> {
                override fun onResponse(call: Call<SignInResponse?>, response: Response<SignInResponse?>) {
                    Log.d("AUTH", "Sign on started")

                    if (response.isSuccessful) {

                        // The stored userName is the name as it was passed in, while the request
                        // and the profile fetch use the trimmed name.
                        signInResponse = response.body() as SignInResponse
                        signInResponse!!.userName = it
                        // The SSO flag is kept with the sign-in so handleLogout can later decide
                        // whether to log out.
                        signInResponse!!.isSSO = isSSO

                        fetchUserProfile(it.trim(), signInResponse!!.userId)


                    }else {
                       // A non-success HTTP reply and a transport failure show the same message.
                       showLoginError("Your login request failed: \"problem retrieving your profile information: user not found\"")
                    }
                }

                override fun onFailure(call: Call<SignInResponse?>, t: Throwable) {
                    showLoginError("Your login request failed: \"problem retrieving your profile information: user not found\"")
                }
            })
        }
    }


    /**
     * Picks the login path from the scope's ssoConnection: an empty value opens the SSO login
     * fragment, a value containing "!" opens the regular login, and any other value starts SSO
     * authentication.
     */
    fun handleSsoLogin(uri: String){
        val scope = activity.agyliaApplication!!.loadScope()!!

        if(scope.ssoConnection == "") {
            showSsoLogin()
            return
        }

        if (containsExclamation(scope.ssoConnection)) {
            showLogin()
        } else {

            activity.ssoManager().startAuth()
        }

    }

    private fun containsExclamation(s: String): Boolean {
        return s.indexOf("!") != -1
    }

      fun loginWithAccessToken(access_token: String) {

        // The Auth0 domain is the tenant name with ".auth0.com" appended, for example tenant
        // "example" gives "example.auth0.com".
        val ssoClient = activity.agyliaApplication!!.loadScope()?.ssoClient!!
        val domain = activity.agyliaApplication!!.loadScope()?.ssoTenant + ".auth0.com"
        val account = Auth0(ssoClient, domain)

        // Asks Auth0 for the profile that belongs to the access token; the callbacks below carry
        // on the login.
        AuthenticationAPIClient(account).userInfo(access_token)
                .start(object : com.auth0.android.callback.Callback<com.auth0.android.result.UserProfile, AuthenticationException> {
                override fun onSuccess(profile: com.auth0.android.result.UserProfile) {

                    AppLogger.getInstance().logEvent("LoginController", "" , "")

                    // ssoUPNKey names the profile field used as the user name; five standard names
                    // map to profile properties, and any other key is looked up in the profile's
                    // extra info.
                    val str_key = activity.agyliaApplication!!.loadScope()!!.ssoUPNKey
                    val username  = when (str_key){
                        "name"->profile.name
                        "nickname"->profile.nickname
                        "email"->profile.email
                        "familyName"->profile.familyName
                        "givenName" -> profile.givenName
                        else -> {
                            // An extra-info value that is missing or not a String stops the login
                            // with an error and clears the busy state.
                            var upn = profile.getExtraInfo()[str_key]
                            if(upn !is String) {
                                showLoginError("Your login request failed: \"Unable to find UPN with key '$str_key'\"")
                                (activity as HomeActivity).setBusy(false)
                                return
                            }
                            upn
                        }
                    }


                    // A name that resolves to null or an empty string also stops the login before
                    // any sign-in request is made.
                    if(username.isNullOrEmpty()){
                        showLoginError("Your login request failed: \"Empty UPN with key '$str_key'\"")
                        (activity as HomeActivity).setBusy(false)
                        return
                    }

                    // true marks this sign-in as SSO, which handleLogout checks later.
                    loginUser(username, true)
                }

                // A failed profile lookup shows an error, clears the busy state and logs the
                // exception text.
                override fun onFailure(error: AuthenticationException) {
                    showLoginError("Your login request failed: \"Error loading SSO user profile\"")
                    (activity as HomeActivity).setBusy(false)
                    AppLogger.getInstance().logEvent("LoginController",error.toString(),"")
            }
        })
    }

    /**
     * Fetches the profile for userName and, on success, replaces the stored user data with this
     * sign-in; it needs signInResponse to be set already.
     */
    fun fetchUserProfile(userName: String?,userId : String) {

        val api = ApiClient(activity.agyliaApplication)

        api.getUserProfile(userName!!, object : Callback<UserProfile?> {
            override fun onResponse(call: Call<UserProfile?>, response: Response<UserProfile?>) {
                // Only a successful response saves the user and reloads the home screen; any other
                // response shows the login error.
                if (response.isSuccessful) {
                    // The body is stored as returned; it is saved below along with the sign-in.
                    userProfile = response.body()
                    val realmStore = activity.realmStore
                    // Old data is cleared before the new user is saved, so only one signed-in user
                    // is stored.
                    realmStore!!.clearRealmData()
                    // The configuration (the services' addresses) is stored in the same database
                    (activity.application as AgyliaApplication).updateConfig(activity.agyliaApplication.loadConfig()!!)
                    (activity.application as AgyliaApplication).userProfileService.storeUserSigninResponse(signInResponse!!)
                    (activity.application as AgyliaApplication).userProfileService.saveUserProfileInfo(userProfile!!)
                    // Saves the sign-in that handleLogout later reads to check the SSO flag.
                    realmStore.saveUser(signInResponse!!)

                    // Reload the Home Screen
                    activity.reloadMainScreen()
                } else {
                    showLoginError("Your login request failed: \"problem retrieving your profile information: user not found\"")
                }
            }

            override fun onFailure(call: Call<UserProfile?>, t: Throwable) {
                // userId goes only into the log entry; the request itself uses the user name.
                AppLogger.getInstance().logEvent("HomeActivityController","Failed to fetch user information " + userId + " ","")
                showLoginError("Your login request failed: \"Something has gone wrong, try again later\"")
            }
        })
    }

    /**
     * Shows the login form first, then checks the credentials; the reply goes to
     * handleAuthResponse.
     */
    fun signIn(username: String, password: String) {
        val args_bundle = Bundle()

        args_bundle.putString("USERNAME", username)
        args_bundle.putString("PASSWORD", password)


        this.showLoginForm()

        val authClient = AuthApiClient(activity.agyliaApplication!!)
        // The trim removes every leading and trailing character up to and including space, so
        // control characters go too; the password is sent as typed.
        authClient.authenticate(AuthCallBody(username.trim { it <= ' ' }, password),object : Callback<AuthResponse> {
            override fun onResponse(call: Call<AuthResponse?>, response: Response<AuthResponse?>) {
                if (response.isSuccessful) {

                    // handleAuthResponse gets the untrimmed username; loginUser trims it again
                    // before signing in.
                    handleAuthResponse(username,response.body())

                } else {
                    showLoginError("Your login request failed: \"Could not auth user\"")
                }
            }
            override fun onFailure(call: Call<AuthResponse?>, t: Throwable) {
                showLoginError("Your login request failed: \"Something has gone wrong, try again later\"")
            }
        })
    }

    fun openResetPassword(){
        (activity as HomeActivity).navController()?.navigate(R.id.resetPasswordFragment)
    }

    // The sending screen leaves the back stack, so going back does not send the reset again.
    fun onPasswordResetSent(){
        (activity as HomeActivity).navController()?.navigate(R.id.finishedResetDialog, null,
            NavOptions.Builder().setPopUpTo(R.id.userprofileFragment, true).build())
    }

    /**
     * The userId is passed to the profile screen as a string argument under "userId".
     */
    fun openUserProfile(userId : String){
        val args_bundle = bundleOf("userId" to userId)
           (activity as HomeActivity).navController()?.navigate(R.id.userprofileFragment,args_bundle)
    }

    /**
     * Storage management runs as a separate activity rather than a navigation destination.
     */
    fun openManageStorage(){
        val intent = Intent(activity, ManageStorageActivity::class.java)
        activity.startActivity(intent)
    }

    fun openHelp(){
        (activity as HomeActivity).navController()?.navigate(R.id.helpfragment, null)
    }

    /**
     * Pops back to the existing home destination and keeps it, rather than adding a new home
     * screen on top.
     */
    fun openHomeScreen() {
        (activity as HomeActivity).navController()?.popBackStack(R.id.homefragment, false)
    }

    fun openAccount() {
        activity.navController()?.navigate(R.id.accountDialogFragment)
    }

    fun openProfile() {
        activity.navController()?.navigate(R.id.userProfileDialogFragment)
    }



    /**
     * Opens the first viewable file in filesDir/basefolder/toOpen according to its extension; if
     * the folder is missing or has no such file, nothing happens.
     */
    fun openStoredFile(basefolder: String,toOpen: String){

        var mbasefolder = activity.filesDir.absolutePath+"/"+basefolder+"/"+toOpen
        val dir = File(mbasefolder)
        // Keep only the files that can be opened
        val  files: Array<File>? = dir.listFiles { file -> isViewableFile(file) }

        if(files != null && files.size > 0){

            // Only files[0] is used, and listFiles returns files in no guaranteed order, so with
            // several viewable files the one opened may vary.
            if(files[0].name.endsWith("link")){
                try {
                    // A ".link" file holds a URL on its first line; a URL containing ".pdf" is
                    // opened through a web document viewer, and any other URL is opened directly.
                    val url = FileUtils.INSTANCE.readLine(0,files[0].absolutePath).toString()

                    val intent = Intent(activity, HTMLActivity::class.java)

                    intent.putExtra("URL", if(url.contains(".pdf")) "https://docs.google.com/viewer?url=" + url  else url)
                    activity.startActivity(intent)
                } catch (e: IOException) {
                    // A read error leaves the screen unchanged; the stack trace is only printed.
                    e.printStackTrace()
                }

            }
            else if(files[0].name.endsWith("html") || files[0].name.endsWith("htm")){
                // Local HTML is opened in HTMLActivity by its absolute file path.
                val intent = Intent(activity, HTMLActivity::class.java)
                intent.putExtra("URL",files[0].absolutePath)
                activity.startActivity(intent)
            }
            else if(files[0].name.endsWith("pdf")){

                if(!dir.exists()) return

                // PDFs open in the in-app viewer, which gets the absolute path under "FILE".
                val intent = Intent(activity, PDFViewer::class.java)
                intent.putExtra("FILE",files[0].getAbsolutePath())
                activity.startActivity(intent)

            }else if(files[0].name.endsWith("eml")){

                // An ".eml" file is not shown; its "To" and "Subject" headers fill in a new email
                // in the user's mail app.
                val emailTextFile = files[0]
                val emailDetails = parseEmailHeaders(emailTextFile)
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    // The "mailto:" data limits ACTION_SENDTO to email apps.
                    data = Uri.parse("mailto:") // The data URI scheme for email
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(emailDetails[0]))
                    putExtra(Intent.EXTRA_SUBJECT, emailDetails[1])
                }
                activity.startActivity(intent)
            }
        }

    }

    /**
     * Returns a two-item array, with the recipient at index 0 and the subject at index 1; a header
     * that is never found stays null, and a later line with the same header replaces an earlier
     * one.
     */
    fun parseEmailHeaders(file: File): Array<String?> {
        val emailDetails: Array<String?> = arrayOfNulls<String>(2)
        try {
            val reader = BufferedReader(FileReader(file))
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                // Each line is split at its first ": " into a header name and value, so a value
                // may itself contain ": ".
                val parts: List<String?> = line!!.split(": ", limit = 2)
                // Header names are matched exactly and case-sensitively, so "to" or "subject" is
                // ignored.
                when (parts[0]) {
                    "To" -> emailDetails[0] = parts[1] // Recipient's email
                    "Subject" -> emailDetails[1] = parts[1] // Email subject
                }
            }
            reader.close()
        } catch (e: IOException) {
            // Read errors are ignored; whatever was parsed is returned
        }
        // On a read error the array still comes back, holding whatever was parsed before the
        // error.
        return emailDetails
    }

    /**
     * Matches on how the name ends, not on a dot extension, so a name such as "notes_pdf" also
     * counts as viewable.
     */
    private fun isViewableFile(file: File): Boolean {
        return (file.name.endsWith("html") ||
                file.name.endsWith("link") ||
                file.name.endsWith("pdf") ||
                file.name.endsWith("eml") ||
                file.name.endsWith("htm"))
    }
}
