/*
 * Drives the home screen on a tall h3000dp screen, so every tile is laid out and can be clicked by
 * its text. Tests click through AppRun, wait until the expected fragment type is shown, and often
 * press back to the TileFragment. The cases cover each tile's action, pull-to-refresh of the liked
 * items and the header's profile link, and the tile detail list. They also cover a profile prompt
 * for a missing required field, tiles whose actions lead nowhere, and refreshes the server answers
 * late or not at all.
 */
package com.obvotec.agylia.agylia

import android.content.Intent
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewFragment
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileDetailFragment
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.FileLandingFragment
import com.obvotec.agylia.agylia.HomeActivity.rssfragment.RssFragment
import com.obvotec.agylia.agylia.LoginFlow.AuthLoginDialogFragment
import com.obvotec.agylia.agylia.LoginFlow.EditProfileFragment
import com.obvotec.agylia.agylia.LoginFlow.ProfileFragment
import com.obvotec.agylia.agylia.LoginFlow.Register.RegisterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// a tall screen, where every tile is laid out
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class HomeTest {
    @get:Rule val run = AppRun()

    @Test
    fun eachTileActionReachesItsScreen() {
        // linkedMapOf keeps the insertion order, so the tiles are visited in the order listed,
        // each followed by back to the tiles.
        val screens = linkedMapOf(
            "Getting started" to TileDetailFragment::class.java,
            "Today's focus" to FileLandingFragment::class.java,
            "Your profile" to AuthLoginDialogFragment::class.java,
            "Register" to RegisterFragment::class.java,
            "Browse the library" to HomeViewFragment::class.java,
            "Latest news" to RssFragment::class.java)
        for ((tile, screen) in screens) {
            run.click(tile)
            run.waitUntil { screen.isInstance(run.shown()) }
            run.pressBack()
            assertTrue(run.shown() is TileFragment)
        }
        run.click("Sign in with SSO")
        // The SSO tile opens a dialog rather than a fragment, and dismissing it keeps the next
        // click on the home screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        run.click("About Agylia")
        // nextStartedActivity takes the intent the app started, here a VIEW intent for the about
        // page under the server's base URL.
        val link = shadowOf(run.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(run.server!!.baseUrl() + "/pages/about", link.dataString)
    }

    @Test
    fun pullToRefreshSyncsTheListPrefsAndTheHeaderOpensTheProfile() {
        run.signIn("alice", "Passw0rd!")
        val prefs = run.home.preferencesController
        // No likes are stored before the pull; afterwards the local list must hold exactly the
        // server's one item, c-safety.
        assertTrue(prefs.getFromLocalPrefs("likes").isEmpty())
        run.pullToRefresh()
        run.waitUntil { prefs.getFromLocalPrefs("likes").map { it.item } == listOf("c-safety") }

        run.home.findViewById<View>(R.id.avatar_image).performClick()
        run.waitUntil { run.shown() is ProfileFragment }
    }

    @Test
    fun tileDetailListsTheEntriesOrTheDescriptionAndAnEntryOpens() {
        run.click("Safety essentials")
        run.waitUntil { run.shown() is TileDetailFragment }
        assertTrue(run.texts().containsAll(listOf("Fire Safety", "Manual Handling", "Safety standards", "Evacuation poster")))
        run.click("Manual Handling")
        run.waitUntil { run.shown() is FileLandingFragment }
        // The tapped entry reaches the landing screen as its catalogueItemId argument.
        assertEquals("b-manual-handling", run.shown()!!.requireArguments().getString("catalogueItemId"))

        // Two backs are needed, one from the landing screen to the tile detail and one from the
        // detail to the tiles.
        run.pressBack()
        run.pressBack()
        run.click("Coming soon")
        run.waitUntil { run.shown() is TileDetailFragment }
        // A tile with no entries shows the content_description_text string instead of a list.
        assertTrue(run.texts().contains(run.app.getString(R.string.content_description_text)))
    }

    @Test
    fun aProfileMissingARequiredFieldIsAskedForOnStart() {
        run.signIn("frank", "F0rgetful!")
        // the stored profile looks complete; the start fetches the server's, which lacks the postcode
        val stored = run.app.userProfile!!
        // The locally stored profile is given a postcode so it looks complete, but the start
        // fetches the server's profile, which has none.
        stored.profile["postcode"] = "SW1A 1AA"
        run.app.realmDB.saveUserProfile(stored)
        run.start()
        run.waitUntil { "Missing Information" in run.texts() }
        // The fetched profile has replaced the stored one, so the postcode added above is gone.
        assertFalse("postcode" in run.app.userProfile!!.profile)
        run.click("OK")
        run.waitUntil { run.shown() is EditProfileFragment }
    }

    @Test
    fun aTileLeadingNowhereLeavesTheOtherTilesWorking() {
        // These are the inner tiles of the first tile group; two of them get actions this test
        // expects to lead nowhere.
        val tiles = run.server!!.data().getAsJsonObject("config").getAsJsonArray("tiles")[0].asJsonObject.getAsJsonArray("tiles")
        tiles[2].asJsonObject.addProperty("action", "playlistitem://static/Welcome?name=gone")
        tiles[5].asJsonObject.addProperty("action", "command://app?name=showgone")
        run.start()
        // After each of these clicks, Getting started must still open its detail, showing the
        // other tiles keep working.
        for (tile in listOf("Today's focus", "Register")) {
            run.click(tile)
            run.click("Getting started")
            run.waitUntil { run.shown() is TileDetailFragment }
            run.pressBack()
        }
    }

    @Test
    fun aPullTheServerDoesntAnswerStopsItsSpinnerAndOneAnsweredAfterTheHomeClosedIsDropped() {
        // With the server stopped the pull gets no answer, and the spinner must still stop.
        run.stopServer()
        run.pullToRefresh()
        run.waitUntil { !run.home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        // a pull answered after the home closed (a new start)
        run.startServer()
        // Holding the server's lock delays its answer until the block ends, and run.start() then
        // opens a new home while the old one's answer is still due; settle() lets it arrive.
        synchronized(run.server!!) { run.pullToRefresh() }
        run.start()
        run.settle()
    }
}
