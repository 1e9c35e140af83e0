package com.obvotec.agylia.agylia

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.home.HomeActivityController
import app.login.LoginController
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.StartUpActivity.StartupActivity
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInServer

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
 * `AppRun(start = false)` starts only the server; call [start] then (with the intent a
 * notification's tap sends, if any). [home] is the HomeActivity,
 * [controller] its HomeActivityController, [login] its LoginController, [shown] the screen on
 * show in its navigation host, [server] the stand-in ([stopServer] / [startServer] for an
 * unreachable server). Activities the app starts besides the home are in
 * `shadowOf(run.app).nextStartedActivity`. [waitUntil] idles the main looper (where Retrofit's
 * answers and Realm's notices arrive) while background threads work, until its condition holds.
 */
class AppRun(private val start: Boolean = true) : ExternalResource() {
    var server: StandInServer? = null
    private var homeController: ActivityController<HomeActivity>? = null
    val app: AgyliaApplication get() = RuntimeEnvironment.getApplication() as AgyliaApplication
    val home: HomeActivity get() = homeController!!.get()
    val controller: HomeActivityController get() = home.homeActivityController
    val login: LoginController get() = home.loginController

    override fun before() {
        startServer()
        if (start) start()
    }

    override fun after() {
        try {
            homeController?.pause()?.stop()?.destroy()
        } finally {
            stopServer()
        }
    }

    fun startServer() {
        server = StandInServer().apply { start(PORT) }
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    /** Starts the launcher (with this intent) and waits until it has opened the home screen, which it returns. */
    fun start(launch: Intent? = null): HomeActivity {
        homeController?.pause()?.stop()?.destroy()
        val startup = Robolectric.buildActivity(StartupActivity::class.java, launch).setup()
        var intent: Intent? = null
        waitUntil { startup.get().isFinishing.also { if (it) intent = shadowOf(app).nextStartedActivity } }
        homeController = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        waitUntil { shown()?.view != null }
        return home
    }

    /** The screen on show in the home's navigation host. */
    fun shown(): Fragment? =
        home.supportFragmentManager.findFragmentById(ResourceIds.navHostFragment)?.childFragmentManager?.primaryNavigationFragment

    /** The texts the user sees on the home activity's window, top to bottom. */
    fun texts(view: View = home.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Signs in through the app's LoginController and waits until the user and profile are stored. */
    fun signIn(username: String, password: String) {
        login.signIn(username, password)
        waitUntil { app.userProfileService.isSignedIn() && home.userProfile != null }
    }

    /** Idles the main looper until the condition holds; fails after timeoutMillis. */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Waited ${timeoutMillis}ms in vain")
            Thread.sleep(10)
        }
    }

    companion object {
        const val PORT = 8642
    }
}
