/*
 * Exercises the home controller's three ways to open content: openByType, openCatalogueItem and
 * handleActionUri. Each runs against the catalogue of a user signed in on the test server. Each
 * case is judged by the fragment the home shows or by the activity intent the app starts, which
 * nextStarted reads. pressBack returns to the home between cases, so the next fragment shown is
 * the new one.
 */
package com.obvotec.agylia.agylia

import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.AudioLandingFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.CurriculumLandingFragment
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.EventItemFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.FileLandingFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.ForumFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.ImageFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.VideoLandingFragment
import com.obvotec.agylia.agylia.tincan.TincanContentActivity
import download.DownloadRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OpenItemTest {
    @get:Rule val run = AppRun()

    /**
     * !! makes an id missing from the catalogue fail at once.
     */
    private fun item(id: String) = run.app.catalogueService.getItem(id)!!

    private fun nextStartedClass() = run.nextStarted().component!!.className

    @Test
    fun openByTypeReachesEachItemScreen() {
        run.signIn("alice", "Passw0rd!")
        // A linked map keeps the cases in their written order.
        val screens = linkedMapOf(
            "f-drill" to VideoLandingFragment::class.java,
            "f-briefing" to AudioLandingFragment::class.java,
            "t-reflection" to TaskLandingFragment::class.java,
            "cur-induction" to CurriculumLandingFragment::class.java,
            "e-firstaid" to EventItemFragment::class.java,
            "w-intranet" to FileLandingFragment::class.java)
        for ((id, screen) in screens) {
            run.controller.openByType(item(id), true)
            run.waitUntil { screen.isInstance(run.shown()) }
            run.pressBack()
        }
        // An image stays inside the home as a fragment, while a PDF starts its own viewer
        // activity.
        run.controller.openByType(item("f-poster"), false)
        run.waitUntil { run.shown() is ImageFragment }
        run.controller.openByType(item("f-handbook"), false)
        assertEquals(PDFViewer::class.java.name, nextStartedClass())
    }

    @Test
    fun openCatalogueItemLaunchesQueuesAndDropsAStaleCopy() {
        run.signIn("alice", "Passw0rd!")
        run.controller.openCatalogueItem(item("c-safety"), true)
        val course = run.nextStarted()
        assertEquals(TincanContentActivity::class.java.name, course.component!!.className)
        assertEquals("online", course.getStringExtra("LAUNCH_MODE"))
        run.controller.openCatalogueItem(item("l-standards"), true)
        // A link item opens its page address on the server as the intent's data.
        assertEquals(run.server!!.baseUrl() + "/pages/standards", run.nextStarted().dataString)

        // not downloaded: queued, with the download screen on show until it is done
        val poster = File(item("f-poster").getLocalPath(run.app))
        run.controller.openCatalogueItem(item("f-poster"), true)
        // Right after the call the home is on the catalogue item screen; it returns to the tiles
        // once the file exists.
        assertEquals(R.id.catalogueItemFragment, run.home.navController().currentDestination!!.id)
        run.waitUntil { poster.exists() && run.shown() is TileFragment }

        // downloaded: opens in its viewer, unless the copy is older than the catalogue's version
        val handbook = File(item("f-handbook").getLocalPath(run.app)).apply { writeText("old copy") }
        run.controller.openCatalogueItem(item("f-handbook"), true)
        assertEquals(PDFViewer::class.java.name, nextStartedClass())
        // A stored download record with version 0 makes the local copy count as older than the
        // catalogue's, so the next open downloads the file again.
        run.app.realmDB.saveDownload(DownloadRequest().apply { itemId = "f-handbook"; version = 0 })
        run.controller.openCatalogueItem(item("f-handbook"), true)
        assertEquals(R.id.catalogueItemFragment, run.home.navController().currentDestination!!.id)
        // Passes only when the new download has overwritten the old text.
        run.waitUntil { handbook.exists() && handbook.readText() != "old copy" && run.shown() is TileFragment }
    }

    @Test
    fun actionUrisOpenTheirScreens() {
        val base = run.server!!.baseUrl()
        run.controller.handleActionUri("forum://open?loc=$base/forum")
        // Before sign-in, a forum action only shows the login-required toast.
        assertEquals(run.app.getString(StringRes.loginRequired), ShadowToast.getTextOfLatestToast())
        run.signIn("alice", "Passw0rd!")
        run.controller.handleActionUri("ce://cur-induction")
        run.waitUntil { run.shown() is CurriculumLandingFragment }
        run.controller.handleActionUri("forum://open?loc=$base/forum")
        run.waitUntil { run.shown() is ForumFragment }
        run.controller.handleActionUri("learner-portal://open")
        assertEquals(LearnerPortalActivity::class.java.name, nextStartedClass())
        run.controller.handleActionUri("chatbot://open?loc=$base/pages/assistant")
        // The chatbot receives the signed-in username as its uid extra.
        assertEquals("alice", run.nextStarted().getStringExtra("uid"))
        run.controller.handleActionUri("link://open?loc=$base/pages/about")
        // A link action opens its loc parameter as the intent's data.
        assertEquals("$base/pages/about", run.nextStarted().dataString)
    }
}
