/*
 * Shows a course in a WebView once the user is signed in. View setup reads the home screen's focus
 * entry, loads the avatar or sets a login action on the header image, and registers a sign-in
 * listener. When that listener reports a sign-in and the sign-in manager is ready,
 * loadCourseContent turns the entry's action URI into a catalogue item and asks the cloud content
 * service for a launch URL. loadTinCanLaunch then configures the WebView, appends LRS query
 * parameters and loads the page. homeItemEntry must be set and webView assigned before that chain
 * runs.
 */
package com.obvotec.agylia.agylia.tincan

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.services.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.services.CloudContent.ContentRequestResponse
import com.squareup.picasso.Picasso
import auth.SignInManager
import java.util.HashMap
import avatar.AvatarLoader

class FocusedTinCanFragment : Fragment() {
    /**
     * Assigned in onViewCreated; the lifecycle callbacks below check isInitialized because they
     * can run when no view was ever created.
     */
    lateinit var webView: WebView
    private var homeItemEntry: HomeItemEntry? = null
    var catalogueItem: CatalogueItem? = null
    private var imageView: ImageView? = null
    /**
     * Holds the start URL text from the last launch, before the LRS parameters are appended; it
     * stays "about:blank" until a launch happens.
     */
    private var currentUrl: String = "about:blank"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_focused_tin_can, container, false)

    }

    override fun onDestroy() {
        super.onDestroy()
        // this will clean up
        if (this::webView.isInitialized) {
            // Replaces the course page with an empty one, so its scripts stop when the fragment
            // goes away.
            webView.loadUrl("about:blank")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (this::webView.isInitialized) {
            // this makes sure the webView handles saving its own state
            webView.saveState(outState)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = view.findViewById(R.id.browser_webview)
        imageView = view.findViewById(R.id.imagePage)

        // nothing pending to launch: hide the menu layout
        if((requireActivity() as HomeActivity).homeActivityController.findFocusEntry() == null)
        {
            val layout = view.findViewById<LinearLayout>(R.id.three_dots_layout)
            layout.visibility = View.INVISIBLE
        }

        // The avatar is loaded only for a signed-in user, but the click listener is set either
        // way. isSignedIn is captured here, so the click action stays the same even if the user
        // signs in while this view exists.
        imageView?.let { it ->
            val application = requireActivity().application as AgyliaApplication
            val isSignedIn = application.userProfileService.isSignedIn()

            if (isSignedIn) {
                val avatarLoader = AvatarLoader()

                val userProfile = application.userProfileService.userProfileFromRealm
                val height = it.height

                // The code assumes a signed-in user always has a stored profile with an email.
                val avatarUrl = avatarLoader.getAvatarUrl(userProfile!!.email, height)
                // fit scales the image to the view's measured size, and centerCrop fills it and
                // crops what overflows.
                Picasso.get().load(avatarUrl).fit().centerCrop().into(it)

            }

            it.setOnClickListener {
                handleImageClick(isSignedIn, this, it)
            }
        }


        // Without a focus entry the method returns here. homeItemEntry then stays null and no
        // sign-in listener is registered, so this fragment never starts loadCourseContent.
        val focusEntry =
            (activity as HomeActivity).homeActivityController.findFocusEntry() ?: return
        this.homeItemEntry = focusEntry

        // Registering only after homeItemEntry is set means the later loadCourseContent call can
        // read the entry.
        registerSignInListener()
    }

    class FocusedTinCanChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
        }
    }

    /**
     * A signed-out user is sent to the login screen, and a signed-in user to their profile.
     */
    private fun handleImageClick(isSignedIn: Boolean, fragment: FocusedTinCanFragment, view: View?) {
        if (!isSignedIn) {
            (fragment.activity as HomeActivity).loginController.showLogin()
        } else {
            (fragment.activity as HomeActivity).loginController.openProfile()
        }
    }

    fun loadCourseContent() {
        // a fragment that has left its activity (a home shown anew) has no course to load
        activity ?: return
        val home = (activity as BaseActivity)
        val realmStore = home.realmStore
        val itemId = Uri.parse(homeItemEntry!!.getAction()).host
        catalogueItem = realmStore.findCatalogueItemById(itemId!!)

        val homeActivity = activity as HomeActivity

        val cloudContentService = CloudContentService(homeActivity.getAgyliaApplication())
        cloudContentService.requestItemLaunchUrl(catalogueItem!!, object : CloudContentCallback {
            override fun onAttachmentLaunchUrl(
                attachment: Attachment,
                name: String,
                url: String,
                host: String,
                requestResponse: ContentRequestResponse
            ) {
                TODO("Not yet implemented")

            }

            override fun onItemLaunchUrl(
                item: CatalogueItem,
                requestResponse: ContentRequestResponse
            ) {
                // The result can arrive after the fragment has left its activity, so that is
                // checked again before any work is done.
                activity ?: return
                val launchUrl = requestResponse.getCourseUrl()
                // The item is read again from the store before it is marked launched.
                // catalogueItem is replaced by this lookup, and loadTinCanLaunch later reads it
                // for the activity id.
                catalogueItem = realmStore.findCatalogueItemById(itemId!!)
                catalogueItem?.markAsLaunched(homeActivity.getAgyliaApplication())

                // loadTinCanLaunch reads only STARTURL from this map; the other two keys are
                // carried along unused there.
                val args = HashMap<String, String>()
                args["ITEMID"] = itemId
                args["STARTURL"] = launchUrl
                args["LAUNCH_MODE"] = "online"

                loadTinCanLaunch(args)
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

    /**
     * Holds the fragment directly, so the course loads into whichever instance registered the
     * listener, if it is still in its activity then.
     */
    class SignInCheckListener(
        private val application: AgyliaApplication,
        private val fragment: FocusedTinCanFragment
    ) : SignInManager.SignInListener {

        /**
         * A false result does nothing. On true, runWhenReady puts off loading the course until the
         * sign-in manager says it is ready.
         */
        override fun onSignInResult(signedIn: Boolean) {
            if (signedIn) {
                application.signInManager().runWhenReady(LaunchCourseCallback(fragment))
            }
        }

        class LaunchCourseCallback(private val fragment: FocusedTinCanFragment) :
            SignInManager.ReadyCallback {
            override fun onReady() {
                fragment.loadCourseContent()
            }
        }
    }

    /**
     * Sets up the WebView settings and clients, then loads the start URL with LRS parameters. It
     * needs webView assigned, catalogueItem set and a sign-in response present.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun loadTinCanLaunch(urlMap: HashMap<String, String>) {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.saveFormData = false
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.allowFileAccess = true
        webSettings.allowUniversalAccessFromFileURLs = false

        webView.settings.domStorageEnabled = true
        // This mode lets the WebView load some insecure content on secure pages, following the
        // platform's own rules.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // redirect window.close() to app://close
                webView.evaluateJavascript("window.close = () => { window.location = 'app://close'; }", null )
            }

            // This request-based overload handles only mailto and tel links. Every other URL gets
            // the default handling, including ones the string overload below would send to a
            // browser.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // If request is null, the text is "null", which matches neither prefix.
                if (request?.url.toString().startsWith("mailto:")) {
                    val emailIntent = Intent(Intent.ACTION_SENDTO, request?.url)
                    startActivity(emailIntent)
                    return true
                } else if (request?.url.toString().startsWith("tel:")) {
                    val telephoneIntent = Intent(Intent.ACTION_DIAL, request?.url)
                    startActivity(telephoneIntent)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            // The string-based overload also sends any URL not containing ".content.example" out
            // to a browser. It returns true so the WebView does not load that URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("mailto:")) {
                    val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    startActivity(emailIntent)
                    return true
                } else if (url.startsWith("tel:")) {
                    val telephoneIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    startActivity(telephoneIntent)
                    return true
                }
                // links outside the content host open in an external browser
                else if (!url.contains(".content.example")) {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // The chooser asks the user to pick a browser each time, rather than using a
                    // default app.
                    startActivity(Intent.createChooser(browserIntent, "Choose browser"))
                    return true
                } else {
                    return super.shouldOverrideUrlLoading(view, url)
                }
            }

        }
        webView.webChromeClient = FocusedTinCanChromeClient()

        val launchUrl = urlMap["STARTURL"]
        // lrsConfig comes from the stored sign-in response, so this code relies on a completed
        // sign-in.
        val lrsConfig = (activity as HomeActivity).getAgyliaApplication().getSignInResponse().lrsConfig
        this.currentUrl = launchUrl.toString()
        var uri = Uri.parse(currentUrl)

        val builder = uri.buildUpon()
        builder.appendQueryParameter("endpoint",lrsConfig.endpoint)
        builder.appendQueryParameter("activity_id", catalogueItem!!.activityId)
        builder.appendQueryParameter("actor", lrsConfig.actor)
        builder.appendQueryParameter("grouping",catalogueItem!!.activityId)
        builder.appendQueryParameter("auth", lrsConfig.auth)
        uri = builder.build()
        webView.loadUrl(uri.toString())
    }

    /**
     * Each call adds another listener that holds this instance. The sign-in manager then decides
     * when loadCourseContent runs on it.
     */
    fun registerSignInListener() {
        val application = requireActivity().application as AgyliaApplication

        application.signInManager().addSignInListener(SignInCheckListener(application, this))
    }
}
