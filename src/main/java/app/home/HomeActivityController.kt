/*
 * Routes home-screen actions to the right screen, activity or external viewer for catalogue items,
 * action URIs, searches and profile prompts. openCatalogueItem decides whether an item's local
 * copy counts as downloaded, may queue deletion of an outdated copy, and then dispatches by item
 * type to launchTincanContent, a browser intent, the video player or openByType. openByType in
 * turn picks a navigation destination, the PDF viewer, the image screen or openFile. Refreshing
 * the profile chains a profile fetch into fetchRegistrationFields, which can raise the
 * missing-information dialog that leads to the profile editor. DownloadTask saves a URL into the
 * content folder off the main thread and hands the saved path back to openFile.
 */
package app.home

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.ChatBotActivity
import com.obvotec.agylia.agylia.CustomUi.FullScreenVideoActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.SeeAllFragment.SeeAllFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.ImageFragment
import com.obvotec.agylia.agylia.LearnerPortalActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.StringRes
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import com.obvotec.agylia.agylia.tincan.TincanContentActivity
import com.obvotec.agylia.agylia.AgyliaService.UserProfileService
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.net.URL
import java.net.URLConnection

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import app.login.LoginController

import androidx.navigation.NavController
import androidx.navigation.Navigation

import app.download.AppLogger
import app.download.DeleteFileTask

/**
 * Every method works through the activity passed to the constructor. Both homeActivity and
 * activity start as that same object, and no method in this class reassigns activity, so the two
 * fields always refer to one activity.
 */
class HomeActivityController(homeActivity: BaseActivity) : Serializable{
    private val version = 43
    private val homeActivity: BaseActivity =  homeActivity
    private var activity: BaseActivity = homeActivity

    /**
     * This is the last fallback in openByType for file types that have no screen of their own. It
     * resolves the item's local path and passes it to openFile, which hands it to an external
     * viewer.
     */
    private fun openItemFile(item: CatalogueItem) {
        val itemPath = item.getLocalPath(homeActivity)
        // The item is marked launched before the file is handed off, so it is recorded even if no
        // app can open it.
        item.markAsLaunched(homeActivity.getAgyliaApplication())
        openFile(itemPath)
    }

    /**
     * Called from the positive button of showMissingProfileDialog. It navigates to the profile
     * fragment with go_to_edit set to true, and uses the activity held by the given controller
     * rather than this instance.
     */
    private fun openProfileEditor(
        controller: HomeActivityController,
        di: DialogInterface?,
        i: Int
    ) {
        // The nav controller is looked up from the activity's nav host each time.
        // findNavController throws IllegalStateException if the activity's view holds no
        // NavController under that id, so this must run after the layout is in place.
        val navController: NavController = Navigation.findNavController(controller.homeActivity, ResourceIds.navHostFragment)
        val bundle = Bundle()
        bundle.putBoolean("go_to_edit", true)
        navController.navigate(ResourceIds.profileFragment, bundle)
    }

    /**
     * This does nothing unless the user is signed in. Otherwise it fetches the profile for the
     * stored username asynchronously. On success it saves and applies the profile and then checks
     * the registration fields. A non-2xx response logs the user out through loginController, if
     * one is given. A transport failure is only logged.
     */
    fun refreshUserProfile(loginController: LoginController?, function: Unit) {
        val agyliaApplication = homeActivity.application as AgyliaApplication
        if (agyliaApplication.userProfileService.isSignedIn) {
            val apiClient = ApiClient(homeActivity.getAgyliaApplication()) // Service Wrapper
            val username = (homeActivity.application as AgyliaApplication).userProfileService.getUsername()
            apiClient.getUserProfile(username, object : Callback<UserProfile> {
                override fun onResponse(
                    call: Call<UserProfile>, response: Response<UserProfile>
                ) {
                    // Retrofit treats only 2xx codes as successful. Any other status, for example
                    // 401, ends the session here, while network errors reaching onFailure leave
                    // the session as it is.
                    if (response.isSuccessful) {
                        val service: UserProfileService = (homeActivity.application as AgyliaApplication).userProfileService
                        // The body is asserted non-null. It is saved before
                        // fetchRegistrationFields runs because that method reads the stored
                        // profile through userProfileFromRealm, so the field check sees the fresh
                        // data.
                        service.saveUserProfileInfo(response.body()!!)
                        homeActivity.applyUserProfile(response.body()!!, homeActivity)
                        fetchRegistrationFields()
                    } else {
                        loginController?.handleLogout()
                    }
                }

                override fun onFailure(
                    call: Call<UserProfile>, t: Throwable
                ) {
                    AppLogger.getInstance().logEvent(
                        "HomeActivityController",
                        "Failed to fetch user information $username",
                        ""
                    )

                }
            })
        }
    }

    /**
     * Requests the registration fields and stores them on the application as registerField. If a
     * stored profile exists and checkuserIsValid rejects it against those fields, the
     * missing-profile dialog is shown. With no stored profile there is no dialog, and a failed
     * request is only logged.
     */
    fun fetchRegistrationFields() {
        val application = this.homeActivity.application as AgyliaApplication
        ApiClient(application).requestProfileFields(object :
            Callback<Field> {

            override fun onFailure(call: Call<Field>, t: Throwable) {
                call.toString()
                AppLogger.getInstance().logEvent("HomeActivityController", "API Failed", "getFields")
            }

            override fun onResponse(
                call: Call<Field>, response: Response<Field>
            ) {
                if (response.isSuccessful) {
                    // registerField is replaced on every successful response, whether or not the
                    // profile later passes the check.
                    application.registerField = response.body()!!

                    val currentProfile = application.userProfileService.userProfileFromRealm
                    currentProfile?.let{
                        if(!currentProfile.checkuserIsValid(response.body()!!.fields)){
                            showMissingProfileDialog()
                        }
                    }
                }
            }
        })
    }

    /**
     * Searches in two steps. It takes the first config item whose source is "static", then the
     * first entry in that item whose ref is "focus". It returns null if either step finds nothing.
     * loadConfig is asserted non-null, so a missing config throws NullPointerException.
     */
    fun findFocusEntry(): HomeItemEntry? {
        var result: HomeItemEntry? = null
        val agyliaApplication = homeActivity.application as AgyliaApplication
        val config = agyliaApplication.loadConfig()!!
        val item = config.items?.firstOrNull {
            it.source == "static"
        }
        item?.entries?.let {homeItemEntries ->
            result = homeItemEntries.firstOrNull {
                it.ref == "focus"
            }
        }
        return result
    }

    fun getHomeActivity(): BaseActivity {
        return homeActivity
    }

    /**
     * Opens the see-all screen as a search. The query, search set and search type travel in the
     * bundle under the keys that SeeAllFragment's companion provides.
     */
    fun openSearch(search: String, set: Array<String>, searchType: Int) {
        val navController = Navigation.findNavController(this.homeActivity, ResourceIds.navHostFragment)
        val bundle = Bundle()
        // searchType is stored under the search-type key for the see-all screen, together with
        // the query and search set.
        bundle.putInt(SeeAllFragment.Companion.getSearchTypeKey(), searchType)
        bundle.putString(SeeAllFragment.Companion.getQueryKey(), search)
        bundle.putStringArray(SeeAllFragment.Companion.getSearchSetKey(), set)
        navController.navigate(ResourceIds.seeAllFragment, bundle)
    }

    /**
     * This first settles the downloaded flag and then dispatches on the lowercased type. Course,
     * bridge and package items go to launchTincanContent. Links open in a browser, or in the video
     * player when offline. Files go to launchTincanContent, openByType or a queued download. Any
     * other type does nothing.
     */
    fun openCatalogueItem(item: CatalogueItem, dropStaleCopy: Boolean) {
        val itemPath = item.getLocalPath(this.homeActivity)  // Path to item file
        var downloaded: Boolean = File(itemPath).exists()

        // A link item is never treated as downloaded while the network is up, so a local copy does
        // not replace the online target.
        if (item.getType() == CatalogueItem.Companion.getLinkType() && this.homeActivity.isNetworkAvailable()
        ) {
            downloaded = false
        }
        if (dropStaleCopy) {
            val application = this.homeActivity.application as AgyliaApplication
            val downloadedItem =
                application.realmDB.getDownloadedItem(item.getId())

            // For example, a stored copy at version 2 and a catalogue version of 3 queues the
            // deletion and clears the flag, while equal versions keep the copy. The deletion runs
            // asynchronously, so the file may still exist during the dispatch below; from here on
            // the flag, not the file, decides.
            if (downloadedItem != null && downloadedItem.getVersion() < item.getVersion()) {
                val applicationContext = this.homeActivity.applicationContext
                val task: AsyncTask<Any, Any, Any> =
                    DeleteFileTask(applicationContext)
                // DeleteFileTask receives its arguments in the order start URL, then item.
                task.execute(
                    item.getStartUrl(applicationContext),
                    item
                )
                downloaded = false
            }
        }

        val navController: NavController = Navigation.findNavController(this.homeActivity, ResourceIds.navHostFragment)

        val bundle = Bundle()
        bundle.putString("catalogueItemId", item.getPrimaryKey())
        // getType is asserted non-null and lowercased before matching, so a type matches a branch
        // only if the CatalogueItem constants are themselves lowercase.
        when (item.getType()!!.lowercase()) {
            CatalogueItem.Companion.getCourseType(),
            CatalogueItem.Companion.getBridgeType(),
            CatalogueItem.Companion.getPackageType() -> {
                launchTincanContent(item, downloaded)
            }
            CatalogueItem.Companion.getLinkType() -> {
                // A link whose URL contains that host string is played from the local path at
                // position 0 when there is no network. Every other link is marked as launched and
                // opened with ACTION_VIEW on its URL.
                if (item.getUrl().contains("vimeo") && !this.homeActivity.isNetworkAvailable()
                ) {
                    playVideo(item, itemPath, 0)
                } else {
                    val uri = Uri.parse(item.getUrl())
                    val intent =
                        Intent(Intent.ACTION_VIEW, uri)
                    item.markAsLaunched(this.homeActivity.getAgyliaApplication())
                    this.homeActivity.startActivity(intent)
                }

            }
            "file" -> {
                // Audio or Video whose file name contains package.zip is run as packaged content.
                // Other audio and video go straight to openByType without checking the downloaded
                // flag. Every other file type is either queued for download, with the item's
                // detail screen shown, or opened once it is downloaded.
                when (item.getFileType()) {
                    "Audio", "Video" -> {
                        if (item.getFileName().contains("package.zip")) {
                            launchTincanContent(item, downloaded)
                        }
                        else {
                            openByType(item, false)
                        }
                    }

                    else -> {
                        if (!downloaded) {
                            this.homeActivity.getAgyliaApplication().downloadManager.enqueue(item, true)
                            navController.navigate(ResourceIds.catalogueItemFragment, bundle)
                        } else {
                            openByType(item, false)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Both paths start TincanContentActivity with the same ITEMID, STARTURL and LAUNCH_MODE
     * extras. When the item is downloaded, the start URL comes from the local item and the mode is
     * offline. Otherwise the start URL comes from the cloud content service and the mode is
     * online.
     */
    fun launchTincanContent(
        item: CatalogueItem,
        downloaded: Boolean
    ) {
        //check download state
        if (downloaded) {
            item.markAsLaunched(this.homeActivity.getAgyliaApplication())
            val intent =
                Intent(this.homeActivity, TincanContentActivity::class.java)
            intent.putExtra("ITEMID", item.getId())
            intent.putExtra(
                "STARTURL",
                item.getStartUrl(this.homeActivity.applicationContext)
            )
            intent.putExtra("LAUNCH_MODE", "offline")
            this.homeActivity.startActivity(intent)
        } else {
            // With no local copy and no network, the method returns without starting anything or
            // telling the user.
            if (!this.homeActivity.isNetworkAvailable()) return

            val cloudContentService =
                CloudContentService(this.homeActivity.getAgyliaApplication())
            cloudContentService.requestItemLaunchUrl(item, object : CloudContentCallback {
                override fun onAttachmentLaunchUrl(
                    attachment: Attachment,
                    name: String,
                    url: String,
                    host: String,
                    requestResponse: ContentRequestResponse
                ) {
                }

                // The item passed to this callback shadows the method's own item, and this is the
                // one marked as launched and started.
                override fun onItemLaunchUrl(
                    item: CatalogueItem,
                    requestResponse: ContentRequestResponse
                ) {
                    // courseUrl from the service response becomes the start URL of the online
                    // launch.
                    val uri = requestResponse.courseUrl
                    item.markAsLaunched(this@HomeActivityController.homeActivity.getAgyliaApplication())
                    val intent =
                        Intent(this@HomeActivityController.homeActivity, TincanContentActivity::class.java)
                    intent.putExtra("ITEMID", item.getId())
                    intent.putExtra("STARTURL", uri)
                    intent.putExtra("LAUNCH_MODE", "online")
                    this@HomeActivityController.homeActivity.startActivity(intent)
                }

                override fun onNameLaunchUrl(
                    name: String,
                    url: String,
                    requestResponse: ContentRequestResponse
                ) {
                    TODO("Not yet implemented")
                }
            }, false)
        }
    }

    /**
     * Looks up path among the files in the content folder and opens the match with ACTION_VIEW
     * through a FileProvider URI. A path with no match goes to the fallback branch. The content
     * folder must exist: listFiles returns null otherwise, and the non-null assertion below
     * throws.
     */
    fun openFile(path: String) {
        val mime =
            Intent(this.homeActivity.packageName + ".ACTION_RETURN_FILE")
        val availableitems = File(this.homeActivity.filesDir, "content").listFiles()
        val file: File?
        var contentUri: Uri? = null
        // The result is set to canceled first, so every path that never reaches setResult with
        // RESULT_OK leaves the caller with a canceled result.
        this.homeActivity.setResult(Activity.RESULT_CANCELED, null)

        // Listing content files
        val menuItems =
            arrayOfNulls<String>(availableitems!!.size)
        run {
            var it = 0
            while (it < menuItems.size) {
                menuItems[it] = "it = $it"
                it++
            }
        }

        // The match compares exact absolute-path strings. A path written differently, for example
        // relative or with "..", finds no match and goes to the fallback branch.
        file = availableitems.firstOrNull {
            path == it!!.absolutePath
        }

        if (file != null) {
            try {
                // getUriForFile throws IllegalArgumentException for a file outside the paths
                // configured for this authority. Here that is caught and contentUri stays null, so
                // the else branch repeats the mapping for File(path).
                contentUri = FileProvider.getUriForFile(
                    this.homeActivity,
                    this.homeActivity.packageName + ".fileprovider", file
                )
            } catch (e: IllegalArgumentException) {
                Log.e(
                    "File Selector",
                    "The selected file can't be shared: $file"
                )
            }
        }

        if (contentUri != null) {
            // For a FileProvider URI, the content resolver derives the MIME type from the file
            // extension.
            mime.setDataAndType(contentUri, this.homeActivity.contentResolver.getType(contentUri))
            try {
                // The custom action given at construction is replaced here, so the viewer receives
                // only the data, the type and the read grant.
                mime.action = Intent.ACTION_VIEW
                // The read grant is what lets the receiving app open a file that lives in this
                // app's private files directory.
                mime.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    this.homeActivity.setResult(Activity.RESULT_OK, mime)
                    this.homeActivity.startActivity(mime)
            } catch (ignored: ActivityNotFoundException) {
            }
        } else {
            // Reached when the path is not in the listing or could not be mapped. The URI is built
            // directly from the path, and a missing viewer is reported with a toast instead of
            // being ignored.
            val file1 = File(path)
            val fileUri =
                FileProvider.getUriForFile(this.homeActivity, this.homeActivity.packageName + ".fileprovider", file1)

            mime.setDataAndType(
                fileUri,
                this.homeActivity.contentResolver.getType(fileUri)
            )
            try {
                mime.action = Intent.ACTION_VIEW
                mime.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    this.homeActivity.setResult(Activity.RESULT_OK, mime)
                    this.homeActivity.startActivity(mime)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    this.homeActivity,
                    "No application installed to open this file type",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Starts the full-screen player for the item id and local path. TIME is the start position,
     * and the request code 1000 identifies the returning result in the activity's
     * onActivityResult.
     */
    fun playVideo(
        item: CatalogueItem,
        path: String,
        time: Int
    ) {
        val intent = Intent(activity, FullScreenVideoActivity::class.java)
        intent.putExtra("ITEM", item.getId())
        intent.putExtra("PATH", path)
        intent.putExtra("TIME", time)
        activity.startActivityForResult(intent, 1000)
    }

    /**
     * Requires both a stored profile and a scope, because both are asserted non-null. loc joins
     * the scope name with a fixed suffix, and the API key, host and username travel as separate
     * extras.
     */
    fun openLearnerPortal() {
        val agyliaApplication = activity.application as AgyliaApplication
        val userProfile = agyliaApplication.userProfileService.getUserProfileFromRealm()
        val intent =
            Intent(activity, LearnerPortalActivity::class.java)
        intent.putExtra("loc", activity.getAgyliaApplication().scope?.name + ".learnerportal.example")
        intent.putExtra("key", activity.getAgyliaApplication().scope!!.apiKey)
        intent.putExtra("host", activity.getAgyliaApplication().scope!!.host)
        intent.putExtra("user", userProfile!!.username)
        activity.startActivity(intent)
    }

    /**
     * The arguments are passed in the order file name, then URL, which is the order DownloadTask
     * reads them in.
     */
    fun downloadFile(url: String, fileName: String) {
        DownloadTask(this).execute(fileName, url)
    }

    // Handles action URIs by their scheme
    fun handleActionUri(actionUri: String) {
        // Schemes are compared exactly, and a URI whose scheme matches no branch is ignored. The
        // nav controller is looked up before the scheme check, so a nav host is needed even for a
        // URI with no scheme.
        val uri = Uri.parse(actionUri)
        val navController: NavController = Navigation.findNavController(activity, ResourceIds.navHostFragment)
        if (uri.scheme == null) {
            return
        }
        /*learner portal*/
        if (uri.scheme == "learner-portal") {
            openLearnerPortal()
        } else if (uri.scheme == "ce") {
            val courseId = uri.host
            // Get the course id
            val catalogueService = activity.getAgyliaApplication().catalogueService
            val courseItem =
                catalogueService.getItem(courseId!!)
            if (courseItem != null) {
                // The item is re-read from the database and opened with webFallback true, so any
                // type without a dedicated screen opens as web content. The activity must be a
                // HomeActivity, or the cast throws ClassCastException.
                val resolvedItem = courseItem.fromRealm((activity as HomeActivity).getAgyliaApplication().realmDB)
                (activity as HomeActivity).homeActivityController.openByType(resolvedItem, true)
            }
        } else if (uri.scheme == "forum") {
            //Forum scheme
            val application = activity.application as AgyliaApplication
            // The forum screen receives the whole action URI and the scope's API key under
            // "secret". A user who is not signed in only sees the login-required toast.
            if (application.userProfileService.isSignedIn) {
                val bundle = Bundle()
                bundle.putString("uri", actionUri)
                bundle.putString("secret",  activity.getAgyliaApplication().scope?.apiKey)
                navController.navigate(ResourceIds.forumFragment, bundle)
            } else {
                Toast.makeText(activity, StringRes.loginRequired, Toast.LENGTH_LONG).show()
            }
        } else if (uri.scheme == "link") {
            // getQueryParameter returns the decoded value of loc, which becomes the URL opened
            // with ACTION_VIEW.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("loc")))
            activity.startActivity(intent)
        } else if (uri.scheme == "chatbot") {
            val application = activity.application as AgyliaApplication
            val userProfile: UserProfile = application.userProfileService.getUserProfileFromRealm()!!
            bundleOf(
                "uri" to actionUri,
                "name" to userProfile.forname,
                "userid" to userProfile.username
            )
            // Requires a stored profile, which is asserted non-null above. The chat screen gets
            // the username, first name and full action URI as extras.
            val intent =
                Intent(activity, ChatBotActivity::class.java)
            intent.putExtra("uid", userProfile.username)
            intent.putExtra("name", userProfile.forname)
            intent.putExtra("uri", actionUri)
            activity.startActivity(intent)
        }
    }

    /**
     * The dialog has only a positive button and is not marked non-cancelable, so dismissing it
     * with back leaves the profile unedited until the next field check.
     */
    fun showMissingProfileDialog() {
        val builder = AlertDialog.Builder(homeActivity)
        builder.setTitle(homeActivity.translate("Missing Information"))
        builder.setMessage(homeActivity.translate("You are missing some required profile information. Please provide the missing information now."))

        // Add the OK button, which opens the profile editor
        builder.setPositiveButton(homeActivity.translate("OK")) { di: DialogInterface?, i: Int ->
            openProfileEditor(this, di, i)
        }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Every navigation target receives the item's primary key as catalogueItemId. Only the PDF,
     * Image and external-file branches mark the item as launched here; the fragment navigations do
     * not.
     */
    fun openByType(item: CatalogueItem, webFallback: Boolean) {
        val navController: NavController = Navigation.findNavController(homeActivity, ResourceIds.navHostFragment)
        val bundle = Bundle()
        bundle.putString("catalogueItemId", item.getPrimaryKey())
        // Known media and activity types go to their own screens regardless of webFallback.
        when (item.getFileType()) {
            "Video" -> {
                if (item.getFileName().contains("package.zip")) {
                    navController.navigate(ResourceIds.webContentFragment, bundle)
                } else {
                    navController.navigate(ResourceIds.videoFragment, bundle)
                }
            }

            "Audio" -> navController.navigate(ResourceIds.audioFragment, bundle)
            "Task" -> navController.navigate(ResourceIds.taskFragment, bundle)
            "Curriculum" -> navController.navigate(ResourceIds.curriculumFragment, bundle)
            "Event" -> navController.navigate(ResourceIds.eventFragment, bundle)
            else -> {
                // webFallback picks web content for every other type; without it, PDFs open in
                // the PDF viewer, images in the image screen, and anything else through openFile
                // with an external app.
                if (webFallback) {
                    // Fall back on web content view
                    navController.navigate(ResourceIds.webContentFragment, bundle)
                } else {
                    when (item.getFileType()) {
                        "PDF" -> {
                            item.markAsLaunched(homeActivity.getAgyliaApplication())
                            val itemPath = item.getLocalPath(homeActivity)
                            // PDFViewer gets the local file path under FILE and the item's name
                            // under TITLE.
                            val intent = Intent(homeActivity, PDFViewer::class.java)
                            intent.putExtra("FILE", itemPath)
                            intent.putExtra("TITLE", item.getName())
                            homeActivity.startActivity(intent)
                        }

                        "Image" -> {
                            item.markAsLaunched(homeActivity.getAgyliaApplication())
                            val imageBundle = Bundle()
                            // The image screen gets its own bundle holding only the local path
                            // under ImageFragment's key, not the catalogueItemId bundle.
                            imageBundle.putString(ImageFragment.getPathKey(), item.getLocalPath(homeActivity))
                            navController.navigate(ResourceIds.imageFragment, imageBundle)
                        }

                        else -> openItemFile(item)
                    }
                }
            }
        }
    }

    /**
     * doInBackground runs on a worker thread and stores url and path, and onPostExecute reads path
     * back on the main thread. Like any AsyncTask, an instance can be executed only once.
     */
    class DownloadTask(controller: HomeActivityController) :
        AsyncTask<String?, String?, String?>() {
        private var controller: HomeActivityController
        private var url: URL? = null
        private var path: String = ""

        init {
            this.controller = controller
        }

        /**
         * Checks that the target lies inside the content folder, downloads the URL into it and
         * returns the file name. Any exception returns null instead.
         */
        override fun doInBackground(vararg strings: String?): String? {
            try {
                // Arguments arrive as (fileName, url): index 1 is the URL and index 0 the name
                // under the content folder.
                url = URL(strings[1])
                path = strings[0].toString()
                // Creates content directory if needed
                val filesDir = controller.homeActivity.filesDir
                val folder = File(filesDir, "content")
                // mkdir returns false when the folder already exists, so the log line appears only
                // when the folder is first created.
                val success = folder.mkdir()
                if (success) {
                    Log.v("Message", filesDir.toString())
                }
                val filepath = getContentPath(controller.homeActivity, this.path)
                // Canonical paths resolve ".." and symbolic links before the prefix check. A name
                // of "a.pdf" resolves inside the folder and passes, while "../a.pdf" resolves
                // beside it and throws SecurityException.
                val contentDir = folder.canonicalFile
                val outputFile = File(filepath).canonicalFile
                if (!outputFile.path.startsWith(contentDir.path + File.separator)) {
                    throw SecurityException("Invalid file name: $path")
                }
                outputFile.createNewFile()
                // contentLength comes from this first connection, while the bytes are read through
                // a separate stream that openStream opens.
                val connection: URLConnection = url!!.openConnection()
                connection.connect()
                // this will be useful so that you can show a tipical 0-100% progress bar
                val fileLength = connection.contentLength
                // download the file
                val input: InputStream = BufferedInputStream(url!!.openStream(), 8192)
                val output: OutputStream = FileOutputStream(outputFile)

                // Progress is the share of bytes read so far, for example 512 of 2048 bytes
                // publishes "25".
                val data = ByteArray(1024)
                var total: Long = 0
                var count: Int
                // read returns -1 at end of stream and may fill less than the buffer, so only
                // count bytes are written on each pass.
                while ((input.read(data).also { count = it }) != -1) {
                    total += count.toLong()
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (total * 100 / fileLength).toInt())
                    // writing data to file
                    output.write(data, 0, count)
                }

                // flushing output
                output.flush()
                // closing streams
                output.close()
                input.close()
                // Returns the bare file name; onPostExecute rebuilds the full path from it.
                return path
            } catch (e: Exception) {
                // Any failure, including the security check above, is only logged and the method
                // returns null, so onPostExecute opens nothing.
                Log.e("Error: ", e.message!!)
            }
            return null
        }

        /**
         * Ends with a separator so that getContentPath can append a bare name, giving for example
         * ".../files/content/a.pdf".
         */
        fun getContentDir(): String {
            return File(controller.homeActivity.filesDir, "content").absolutePath + "/"
        }

        fun getContentPath(context: Context, name: String): String {
            return getContentDir() + name
        }


        override fun onPostExecute(s: String?) {
            // Runs on the main thread after doInBackground; only a finished download (s not null)
            // is opened, and openFile then looks the path up among the files in the content folder.
            if (s == null) return
            controller.openFile(getContentPath(controller.homeActivity, path))
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

    }


}
