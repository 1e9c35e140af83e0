/*
 * Covers the account page, the profile screen and the profile editor for a signed-in user.
 * startSignedIn sets boolean config flags, starts the app, signs in and opens the account page
 * from the library. openProfile and openEditor go one screen deeper, each waiting until its
 * content has appeared. serverProfile reads a user's profile straight from the server's data:
 * tests edit it to change what the server returns and poll it to see what the app saved. Blocks
 * synchronized on the server hold its answers back, to test answers that arrive after a screen is
 * left.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.content.Intent
import android.widget.Spinner
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.HomeActivity.Certification.CertificateFragment
import com.obvotec.agylia.agylia.ManageStorage.ManageStorageActivity
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.approvals.ApprovalsFragment
import com.obvotec.agylia.agylia.bookmarks.PrefListFragment
import org.junit.Assert.assertArrayEquals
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File

/** J12-J14: the account page, the profile and its editor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ProfileTest {
    @get:Rule val run = AppRun(start = false)

    private fun startSignedIn(user: String, password: String, vararg config: Pair<String, Boolean>) {
        // The flags are written before run.start(), so the account page is built with them.
        config.forEach { (key, value) -> run.server!!.data().getAsJsonObject("config").addProperty(key, value) }
        run.start()
        run.signIn(user, password)
        run.click("Browse the library")
        run.waitUntil { run.texts().contains("Account") }
        run.click("Account")
        run.waitUntil { run.shown() is AccountDialogFragment }
    }

    private fun openProfile() {
        run.click("Alice Smith")
        run.waitUntil { run.shown() is ProfileFragment && run.texts().contains("First name") }
    }

    private fun openEditor() {
        run.home.findViewById<android.view.View>(ResourceIds.edit_button).performClick()
        // runCatching turns a failed field lookup into false, so the wait lasts until the editor's
        // fields exist.
        run.waitUntil { run.shown() is EditProfileFragment && runCatching { run.field("Job title") }.isSuccess }
    }

    /**
     * first() throws when no user has that name, so a typo fails the test at once.
     */
    private fun serverProfile(user: String) = run.server!!.data().getAsJsonArray("users")
        .map { it.asJsonObject }.first { it["username"].asString == user }.getAsJsonObject("profile")

    @Test
    fun accountPageRowsLeadToTheirScreensAndStoredDocumentsOpen() {
        startSignedIn("alice", "Passw0rd!")
        for ((row, screen) in listOf("Certificates" to CertificateFragment::class, "Action required" to ApprovalsFragment::class,
                "Bookmarks" to PrefListFragment::class, "Likes" to PrefListFragment::class)) {
            run.click(row)
            run.waitUntil { screen.isInstance(run.shown()) }
            run.pressBack()
            run.waitUntil { run.shown() is AccountDialogFragment }
        }
        run.click("Manage storage")
        assertEquals(ManageStorageActivity::class.java.name, shadowOf(run.app).nextStartedActivity.component!!.className)

        // A support.eml in user-info supplies the recipient and subject that the SENDTO intent
        // must carry.
        File(run.app.filesDir, "user-info/Contact support/support.eml").writeText("To: support@example.org\nSubject: Help: the Agylia app\n")
        run.click("Contact support")
        val mail = shadowOf(run.app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("support@example.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Help: the Agylia app", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        openProfile()
    }

    @Test
    fun accountRowsHideWhenTheConfigTurnsThemOff() {
        startSignedIn("alice", "Passw0rd!", "showCPD" to false, "showCerts" to false, "showApprovals" to false)
        assertFalse(run.texts().any { it in listOf("CPD", "Certificates", "Action required") })
        assertTrue(run.texts().contains("Bookmarks"))
    }

    @Test
    fun profileShowsTheFieldsValuesRefreshesOnPullAndOpensTheEditor() {
        startSignedIn("alice", "Passw0rd!")
        openProfile()
        assertTrue(run.texts().containsAll(listOf("Alice Smith", "alice@example.org", "Job title", "Nurse", "Department", "Support", "Interests", "Safety")))
        assertFalse(run.texts().contains("Employee number"))

        // Only the server's copy changes, so seeing the new title proves the pull fetched the
        // profile again.
        serverProfile("alice").addProperty("jobTitle", "Ward sister")
        run.pullToRefresh()
        run.waitUntil { run.texts().contains("Ward sister") }

        openEditor()
        // the choice shows, and keeps, the stored value
        assertEquals("Support", run.home.findViewById<Spinner>(ResourceIds.choice_spinner).selectedItem)
        // Opening the editor must not change the stored department.
        assertEquals("Support", run.app.userProfile!!.profile["department"])
    }

    @Test
    fun aFailedRefreshStopsItsSpinner() {
        startSignedIn("alice", "Passw0rd!")
        openProfile()
        // Without profileFields in the server data the refresh fails, and its spinner must still
        // stop.
        run.server!!.data().remove("profileFields")
        run.pullToRefresh()
        run.waitUntil { !run.home.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_refresh).isRefreshing }
    }

    @Test
    fun answersThatComeAfterTheScreensAreLeftAreDroppedOrKept() {
        startSignedIn("alice", "Passw0rd!")
        openProfile()
        // the editor's saves failing once it is left show nothing
        openEditor()
        synchronized(run.server!!) { // the server answers only once this block ends, stopped by then
            val jobTitle = run.field("Job title")
            jobTitle.requestFocus()
            jobTitle.setText("Nurse")
            // Moving focus to Postcode takes it off Job title, and that field's dialog is then
            // closed with back.
            run.field("Postcode").requestFocus()
            ShadowDialog.getLatestDialog().onBackPressed()
            run.waitUntil { true }
            run.pressBack()
            // The server stops before the lock is released, so the editor's save fails only after
            // the editor was left.
            run.stopServer()
        }
        run.settle()
        // The failure after leaving shows nothing, and the profile screen stays.
        assertTrue(run.shown() is ProfileFragment)

        // a refresh answered once the profile is left is stored
        run.startServer()
        serverProfile("alice").addProperty("jobTitle", "Ward sister")
        synchronized(run.server!!) { // the server answers only once this block ends
            run.pullToRefresh()
            run.pressBack()
        }
        // The refresh's late answer still updates the stored profile, though its screen is gone.
        run.waitUntil { run.app.userProfile!!.profile["jobTitle"] == "Ward sister" }
        run.settle()
    }

    @Test
    fun anEditedTextFieldIsSavedOnTheServerAndReadsBack() {
        startSignedIn("alice", "Passw0rd!")
        openProfile()
        openEditor()
        // text the field's pattern refuses is not saved
        val mail = run.field("Email address")
        mail.requestFocus()
        mail.setText("alice")
        // Leaving the field with text its pattern refuses keeps the stored mail unchanged.
        mail.clearFocus()
        assertEquals("alice@example.org", run.app.userProfile!!.profile["mail"])
        val jobTitle = run.field("Job title")
        jobTitle.requestFocus()
        jobTitle.setText("Ward sister")
        jobTitle.clearFocus()
        run.waitUntil { serverProfile("alice")["jobTitle"].asString == "Ward sister" }
        run.pressBack()
        run.waitUntil { run.shown() is ProfileFragment && run.texts().contains("Ward sister") }
    }

    @Test
    fun choiceAndMultiChoiceValuesReachTheServerAndTheStoredProfile() {
        startSignedIn("alice", "Passw0rd!")
        openProfile()
        openEditor()
        val spinner = run.home.findViewById<Spinner>(ResourceIds.choice_spinner)
        // Selects the third option, which the checks below expect to be Engineering.
        spinner.setSelection(2)
        run.click("Safety")
        run.click("Compliance")
        run.click("OK")
        run.waitUntil {
            serverProfile("alice")["department"].asString == "Engineering" &&
                serverProfile("alice")["interests"].toString() == "[\"Safety\",\"Compliance\"]"
        }
        val stored = run.app.userProfile!!.profile
        assertEquals("Engineering", stored["department"])
        assertEquals("Safety, Compliance", stored["interests"])
    }

    @Test
    fun aPostcodeSearchFillsThePostcodeFieldsAndAnUnknownOneIsSaidSo() {
        startSignedIn("frank", "F0rgetful!")
        run.click("Frank Hill")
        run.waitUntil { run.shown() is ProfileFragment && run.texts().contains("First name") }
        openEditor()
        run.field("Postcode").requestFocus()
        // The query is typed in lower case; the filled field must show it in upper case.
        run.type(ResourceIds.postcode_txt, "m1 1ae")
        run.click("Search")
        run.waitUntil { run.field("Postcode").text.toString() == "M1 1AE" }
        // the service's 404 for a postcode it doesn't know is said so, and the one found stays
        val picker = ShadowDialog.getLatestDialog()
        run.type(ResourceIds.postcode_txt, "zz9 9zz")
        run.click("Search")
        run.waitUntil { run.texts().contains("Requested postcode not found") }
        run.click("OK")
        picker.onBackPressed()
        run.waitUntil { serverProfile("frank").has("postcode") }
        val profile = serverProfile("frank")
        assertEquals("M1 1AE", profile["postcode"].asString)
        // Saving the found postcode also writes the lookup's location and district to the server
        // profile.
        assertEquals("53.480759,-2.236958", profile["geoLocation"].asString)
        assertEquals("Manchester", profile["geoAdmin_district"].asString)
        run.waitUntil { run.app.userProfile!!.profile["postcode"] == "M1 1AE" }
    }

    @Test
    fun aPlaceWithNoPostcodeNearItLeavesThePostcodeToBeSearched() {
        // With the location set by locateFarFromAnyPostcode, the my-location button finds nothing
        // and the typed search must still work.
        run.locateFarFromAnyPostcode()
        startSignedIn("alice", "Passw0rd!")
        openProfile()
        openEditor()
        run.field("Postcode").requestFocus()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(ResourceIds.my_location_button).performClick()
        run.type(ResourceIds.postcode_txt, "m1 1ae")
        run.click("Search")
        run.waitUntil { run.field("Postcode").text.toString() == "M1 1AE" }
    }
}
