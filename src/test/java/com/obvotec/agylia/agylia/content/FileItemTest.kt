/*
 * Robolectric tests of the file item landing screen, all run through the AppRun rule: each test
 * signs in, opens a catalogue item through the controller, waits for FileLandingFragment, then
 * clicks its views and checks the screen, the item's download state, its local file and the
 * enrolment status. In these tests the download button toggles: a first click fetches the copy and
 * swaps its background to ic_download_done, a second deletes the copy and restores ic_download.
 * The action button flips the same way between Enrol and Cancel. Steps wait on conditions through
 * waitUntil, except where the absence of a download must be shown.
 */
package com.obvotec.agylia.agylia.content

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.download.DownloadState
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.FileLandingFragment
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileItemTest {
    /**
     * JUnit makes a new test class instance, and so a new rule, for each test; server, controller
     * and home activity are reached only through it.
     */
    @get:Rule val run = AppRun()

    /** J24: a Vimeo link's screen: enrol, download its smallest rendition, delete it, cancel the enrolment. */
    @Test
    fun vimeoLinkEnrolsDownloadsDeletesAndCancels() {
        run.signInWithCatalogue("bob", "Manag3r!")
        run.controller.openByType(run.item("l-vimeo-welcome"), true)
        run.waitUntil { run.shown() is FileLandingFragment }
        // containsAll only needs the name and description to appear somewhere among the screen's
        // texts, in any order.
        assertTrue(run.texts().containsAll(listOf("Welcome video", "A short video hosted on Vimeo.")))
        // The title view shows a different string from the item's name, so the two views are
        // checked apart.
        assertEquals("A welcome from the team", run.find<TextView>(R.id.title_text).text.toString())
        assertEquals("Welcome video", run.find<TextView>(R.id.name_text).text.toString())
        val action = run.find<TextView>(R.id.action_button)
        val download = run.find<ImageView>(R.id.download_button)

        assertEquals("Enrol", action.text.toString())
        action.performClick()
        // Both the button label and the item's own status must change before the test goes on to
        // read the status a second way.
        run.waitUntil { action.text.toString() == "Cancel" && run.item("l-vimeo-welcome").enrolmentStatus == "Enrolled" }
        // The enrolment is read again through the enrolment helper for user 1, a second source
        // besides the catalogue item.
        assertEquals("Enrolled", enrolment(run, "l-vimeo-welcome", user = 1))

        download.performClick()
        // The item is looked up once here and reused for the later state checks, so those
        // assertions read this object, not a fresh lookup.
        val item = run.item("l-vimeo-welcome")
        val file = File(item.getLocalPath(run.app))
        // Completion is seen through the button's background, whose resource id Robolectric's
        // shadow records as createdFromResId.
        run.waitUntil { shadowOf(download.background).createdFromResId == R.drawable.ic_download_done }
        assertEquals(View.VISIBLE, download.visibility)
        assertEquals(DownloadState.DOWNLOADED, item.downloadState)
        // The exact length checks that the whole body was written, not only that a file exists.
        assertEquals(2048L, file.length())

        // A second click on the same button deletes the copy: the icon goes back, the state
        // returns to DEFAULT and the file is gone.
        download.performClick()
        run.waitUntil { shadowOf(download.background).createdFromResId == R.drawable.ic_download }
        assertEquals(View.VISIBLE, download.visibility)
        assertEquals(DownloadState.DEFAULT, item.downloadState)
        assertFalse(file.exists())

        // The action button now reads Cancel, so this click withdraws the enrolment.
        action.performClick()
        run.waitUntil { action.text.toString() == "Enrol" }
        assertEquals("NotEnrolled", enrolment(run, "l-vimeo-welcome", user = 1))
    }

    /** Answers that never come, or come after the learner left, change nothing: enrolment, attachments, a video's description. */
    @Test
    fun answersMissingOrAfterTheLearnerLeftAreDropped() {
        run.signInWithCatalogue("bob", "Manag3r!")
        // A lambda lets the same open-and-wait steps be repeated in each of the three phases
        // below.
        val open = {
            run.controller.openByType(run.item("l-vimeo-welcome"), true)
            run.waitUntil { run.shown() is FileLandingFragment }
        }
        // the enrolment and the attachments get no answer, after the learner left
        synchronized(run.server!!) {
            // These steps run while the test holds the server object's monitor, so any server work
            // that synchronizes on that object cannot answer until the block ends.
            open()
            run.find<TextView>(R.id.action_button).performClick()
            run.pressBack()
            // The server stops before the lock is let go, so the held requests are left with no
            // server to answer them.
            run.stopServer()
        }
        // This test makes no assertions of its own: it passes if settling and the later steps
        // finish without an exception.
        run.settle()

        // the enrolment is answered after the learner left
        run.startServer()
        // After the restart the lock is held only until the learner has left, so the enrolment's
        // answer comes after the screen is gone.
        synchronized(run.server!!) {
            open()
            run.find<TextView>(R.id.action_button).performClick()
            run.pressBack()
        }
        run.waitUntil { enrolment(run, "l-vimeo-welcome", user = 1) == "Enrolled" }
        run.settle()

        // The refresh lets the local item pick up the enrolment recorded in the previous phase;
        // the download in the third phase needs an enrolled learner, as
        // notEnrolledLearnerGetsNoDownload shows.
        run.home.refreshCatalogue()
        run.waitUntil { run.item("l-vimeo-welcome").enrolmentStatus == "Enrolled" }
        // the video's description comes after the learner left
        open()
        // Here the screen opens outside the lock, so it loads fully; only what the download click
        // starts is held until the learner has left.
        synchronized(run.server!!) {
            run.find<ImageView>(R.id.download_button).performClick()
            run.pressBack()
        }
        run.settle()
    }

    /** A learner not enrolled in an item that needs it gets no copy from its download button. */
    @Test
    fun notEnrolledLearnerGetsNoDownload() {
        run.signInWithCatalogue("bob", "Manag3r!")
        run.controller.openByType(run.item("l-vimeo-welcome"), true)
        run.waitUntil { run.shown() is FileLandingFragment }
        run.find<ImageView>(R.id.download_button).performClick()
        // A wait whose condition is never true serves as a one-second pause; runCatching keeps the
        // timeout that ends it from failing the test.
        runCatching { run.waitUntil(1_000) { false } } // the app has a second to start a download
        // Both the stored state and the file on disk are checked, so a copy written without a
        // state change is caught too.
        assertEquals(DownloadState.DEFAULT, run.item("l-vimeo-welcome").downloadState)
        assertFalse(File(run.item("l-vimeo-welcome").getLocalPath(run.app)).exists())
    }

    /** The attachments label opens the sheet listing them; like and bookmark are stored for the item. */
    @Test
    fun attachmentsSheetAndPreferences() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.openByType(run.item("f-handbook"), true)
        // The wait includes the attachments label's count, so the attachments are loaded before
        // the label is clicked.
        run.waitUntil { run.shown() is FileLandingFragment && run.find<TextView>(R.id.attachments_button).text.toString() == "1 attachment" }
        run.find<TextView>(R.id.attachments_button).performClick()
        // The sheet's list fills in asynchronously, so the wait is on its row count; the ?. calls
        // cover a sheet whose view is not created yet.
        run.waitUntil { (run.shown() as FileLandingFragment).attachmentsSheet!!.view?.findViewById<RecyclerView>(R.id.attachmentList)?.childCount == 1 }
        val row = (run.shown() as FileLandingFragment).attachmentsSheet!!.requireView().findViewById<RecyclerView>(R.id.attachmentList).getChildAt(0)
        assertEquals("checklist.pdf", row.findViewById<TextView>(R.id.attachmentTitle).text.toString())

        run.find<ImageView>(R.id.like_button).performClick()
        run.find<ImageView>(R.id.bookmark_button).performClick()
        val preferences = run.home.preferencesController!!
        // last is used because the stored list can hold earlier entries for the same item.
        assertFalse(preferences.getFromLocalPrefs("likes")!!.last { it.item == "f-handbook" }.isDeleted)
        // Bookmarking toggles, so the expected stored flag comes from the icon shown: a filled
        // icon means bookmarked, so isDeleted must be false; otherwise the click removed it and
        // isDeleted must be true.
        val bookmarked = shadowOf(run.find<ImageView>(R.id.bookmark_button).drawable).createdFromResId == R.drawable.ic_bookmark_filled
        assertEquals(!bookmarked, preferences.getFromLocalPrefs("bookmarks")!!.last { it.item == "f-handbook" }.isDeleted)
    }
}
