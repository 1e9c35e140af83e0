package com.obvotec.agylia.agylia

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import app.home.HomeActivityController
import app.login.LoginController
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.time.Duration

/**
 * The app run as its user runs it, for the tests: a fresh server stand-in on port 8642 (the one
 * server setting), the launcher (StartupActivity) started through Robolectric, and its home screen.
 *
 *     @RunWith(RobolectricTestRunner::class)
 *     class MyJobTest {
 *         @get:Rule val run = AppRun()              // server up, app started, home tiles shown
 *         @Test fun job() {
 *             run.signIn("alice", "Passw0rd!")       // through the app's LoginController
 *             run.controller.openCatalogueItem(run.app.catalogueService.getItem("c-safety")!!, false)
 *             run.waitUntil { run.shown() is FileLandingFragment }
 *         }
 *     }
 *
 * `AppRun(start = false)` starts only the server; call [start] then. [home] is the HomeActivity,
 * [controller] its HomeActivityController, [login] its LoginController, [shown] the screen on
 * show in its navigation host, [server] the stand-in ([stopServer] / [startServer] for an
 * unreachable server). Activities the app starts besides the home are in
 * `shadowOf(run.app).nextStartedActivity`. [waitUntil] idles the main looper (where Retrofit's
 * answers and Realm's notices arrive) while background threads work, until its condition holds.
 */
class AppRun(private val start: Boolean = true) : ExternalResource() {
    /**
     * Null while the server is stopped.
     */
    var server: StandInServer? = null
    private var homeController: ActivityController<HomeActivity>? = null
    val app: AgyliaApplication get() = RuntimeEnvironment.getApplication() as AgyliaApplication
    val home: HomeActivity get() = homeController!!.get()
    val controller: HomeActivityController get() = home.homeActivityController
    val login: LoginController get() = home.loginController

    override fun before() {
        // FileProvider keeps its roots in a static map, which the shared sandbox holds from an earlier test's files folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        startServer()
        if (start) start()
    }

    override fun after() {
        try {
            // The finally frees the fixed port even when the teardown throws, so the next test can
            // start its server.
            homeController?.pause()?.stop()?.destroy()
        } finally {
            stopServer()
        }
    }

    fun startServer() {
        // Always the same port, so at most one server runs at a time.
        server = StandInServer().apply { start(PORT) }
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    /** Starts the launcher (with this intent, as a notification's tap sends) and waits until it has opened the home screen, which it returns. */
    fun start(launch: Intent? = null): HomeActivity {
        // Dialogs left over from an earlier start would otherwise count as the front window in
        // windows().
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // Only one home is live at a time; a restart tears down the previous one first.
        homeController?.pause()?.stop()?.destroy()
        val startup = Robolectric.buildActivity(StartupActivity::class.java, launch).setup()
        // Robolectric does not run started activities, so the home is built by hand from the
        // intent the launcher sent.
        homeController = Robolectric.buildActivity(HomeActivity::class.java, nextStarted()).setup()
        assert(startup.get().isFinishing)
        // The home is ready once its navigation host's screen has a view.
        waitUntil { shown()?.view != null }
        return home
    }

    /** Waits for the next activity the app starts (it is not run) and gives its intent. */
    fun nextStarted(): Intent {
        var intent: Intent? = null
        // Reading nextStartedActivity takes the intent off the queue, so each call gives the next
        // one.
        waitUntil { shadowOf(app).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    /** The screen on show in the home's navigation host. */
    fun shown(): Fragment? =
        home.supportFragmentManager.findFragmentById(ResourceIds.navHostFragment)?.childFragmentManager?.primaryNavigationFragment

    /** The windows on show, the front one first: a dialog, if one shows, and the home. */
    fun windows(): List<View> = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, home.window.decorView)

    /** The texts the user sees, front window first, each top to bottom. */
    fun texts(): List<String> = windows().flatMap { views(it) }.filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    /** Taps the view showing text (its nearest clickable view), as the user would, and idles. */
    fun click(text: String) {
        val view = windows().flatMap { views(it) }.firstOrNull { it is TextView && it.text.toString() == text }
            ?: throw AssertionError("No \"$text\" on the screen: ${texts()}")
        // The text itself is often not clickable; first() throws if no ancestor is.
        generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
        // waitUntil { true } runs exactly one 10 ms idle pass.
        waitUntil { true }
    }

    /** The back key, as the user presses it. */
    fun pressBack() {
        home.onBackPressedDispatcher.onBackPressed()
        waitUntil { true }
    }

    /** Pulls the first pull-to-refresh view on show down, as the user does (its spinner shows), and idles. */
    fun pullToRefresh() {
        val swipe = windows().flatMap { views(it) }.filterIsInstance<SwipeRefreshLayout>().first()
        // Setting isRefreshing does not call the listener, so the listener is read from the
        // private mListener and called directly.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as OnRefreshListener).onRefresh()
        waitUntil { true }
    }

    /** The home comes to the front again, as when an activity the app started over it closes. */
    fun resumeHome() {
        // A restart has to pass through pause and stop first.
        homeController!!.pause().stop().restart().resume()
        waitUntil { true }
    }

    /** Waits while answers on their way (a failed request's, at once) arrive and are handled: one that crashes the app fails the test. */
    fun settle() {
        // This is real time, not looper time, so network threads can post their answers before the
        // idle pass runs them.
        Thread.sleep(500)
        waitUntil { true }
    }

    /** Runs the steps while the server holds back its answers, which it gives once they are done. */
    fun withAnswersHeld(steps: () -> Unit) = synchronized(server!!) { steps() }

    /** The home is recreated by the system (as after a rotation), its screens restored from their saved state. */
    fun recreate() {
        homeController!!.recreate()
        waitUntil { true }
    }

    /** The views on show in the view's tree, the view first. */
    fun views(view: View): List<View> = when {
        // A hidden view hides its whole subtree, so that subtree is skipped.
        !view.isShown -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    /** Signs in through the app's LoginController and waits until the user, the profile and the profile fields are loaded. */
    fun signIn(username: String, password: String) {
        login.signIn(username, password)
        waitUntil { app.userProfileService.isSignedIn() && home.userProfile != null && app.registerField != null }
    }

    /**
     * Runs the main looper until the condition holds, its clock going on with the time waited (so
     * delayed work, as Picasso's, comes due), while background threads work; fails after timeoutMillis.
     */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // The condition is checked only after an idle pass, so every wait idles at least once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            // The timeout is on the wall clock, not the looper clock that idleFor moves on.
            if (System.currentTimeMillis() > end) throw AssertionError("Waited ${timeoutMillis}ms in vain")
            // This gives background threads real time between passes.
            Thread.sleep(10)
        }
    }

    companion object {
        const val PORT = 8642
    }
}
