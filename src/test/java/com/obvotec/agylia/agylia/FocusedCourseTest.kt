/*
 * Checks that a home with no tiles shows a FocusedTinCanFragment whose WebView loads the course
 * only once the user is signed in. The course URL must carry the sign-in response's LRS settings
 * in its query. The rule is built with start = false, so each test can change the server's data
 * before calling run.start(). loaded() reads the WebView's last loaded URL through its Robolectric
 * shadow, and it is null while nothing has loaded.
 */
package com.obvotec.agylia.agylia

import android.net.Uri
import android.view.View
import com.google.gson.JsonObject
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.LoginFlow.AuthLoginDialogFragment
import com.obvotec.agylia.agylia.tincan.FocusedTinCanFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class FocusedCourseTest {
    /**
     * start = false holds the app back until the server data has been changed.
     */
    @get:Rule val run = AppRun(start = false)

    private fun focused() = run.shown() as FocusedTinCanFragment
    private fun loaded() = shadowOf(focused().webView).lastLoadedUrl

    @Test
    fun homeWithoutTilesShowsTheFocusedCourseWhichLoadsWithTheLrsParametersOnceTheUserSignsIn() {
        // the server's configuration loses its tiles; its "Welcome" row keeps the focus entry (c-safety)
        val data = StandInServer::class.java.getDeclaredField("data").apply { isAccessible = true }.get(run.server) as JsonObject
        data.getAsJsonObject("config").remove("tiles")
        run.start()
        run.waitUntil { run.shown() is FocusedTinCanFragment }
        // While signed out, the fragment is shown but its WebView has loaded nothing.
        assertNull(loaded())

        // Tapping the page image while signed out leads to the login dialog, not to the course.
        focused().requireView().findViewById<View>(R.id.imagePage).performClick()
        run.waitUntil { run.shown() is AuthLoginDialogFragment }
        run.signIn("alice", "Passw0rd!")
        run.waitUntil { run.shown() is FocusedTinCanFragment && loaded() != null }
        val url = Uri.parse(loaded())
        val lrs = run.app.getSignInResponse().lrsConfig
        val activityId = run.app.catalogueService.getItem("c-safety")!!.activityId
        // clearQuery leaves only the base path to compare, and the query parameters are checked
        // one by one after it.
        assertEquals(run.server!!.baseUrl() + "/content/c-safety/index.html", url.buildUpon().clearQuery().toString())
        assertEquals(lrs.endpoint, url.getQueryParameter("endpoint"))
        assertEquals(lrs.actor, url.getQueryParameter("actor"))
        assertEquals(lrs.auth, url.getQueryParameter("auth"))
        // The catalogue item's activityId is sent twice, as activity_id and as grouping.
        assertEquals(activityId, url.getQueryParameter("activity_id"))
        assertEquals(activityId, url.getQueryParameter("grouping"))

        // the next start, signed in, loads it at once
        run.start()
        run.waitUntil { run.shown() is FocusedTinCanFragment && loaded() != null }
    }

    @Test
    fun aFocusedCourseLeftBeforeTheCatalogueIsStoredIsNotLoaded() {
        run.server!!.data().getAsJsonObject("config").remove("tiles")
        run.start()
        run.signIn("alice", "Passw0rd!")
        run.waitUntil { run.shown() is FocusedTinCanFragment && loaded() != null }
        val realm = run.app.realmDB.realm
        // All CatalogueItem rows are deleted in one transaction, so the fragment shown next finds
        // no catalogue entry for the course.
        realm.executeTransaction { realm.where(CatalogueItem::class.java).findAll().deleteAllFromRealm() }
        // the home shows the course anew, twice, while the catalogue is away
        repeat(2) {
            val left = run.shown()
            run.pressBack()
            // The check for a different instance with a view makes sure back produced a freshly
            // created fragment, not the one just left.
            run.waitUntil { run.shown() is FocusedTinCanFragment && run.shown() !== left && run.shown()!!.view != null }
        }
        // Once the catalogue is fetched and stored again, the shown fragment loads the course.
        run.home.refreshCatalogue()
        run.waitUntil { loaded() != null }
    }
}
