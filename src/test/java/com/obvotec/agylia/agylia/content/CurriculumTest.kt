/*
 * Opens the cur-induction curriculum for alice and checks its rows, its enrolment control and a
 * download's progress against the server data. rows collects the list's attached child views, so
 * it is read again after each change, and enrolment reads what the server stored. While the lock
 * on the server object is held, the steps inside the block run before the server answers.
 */
package com.obvotec.agylia.agylia.content

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.CurriculumLandingFragment
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CurriculumTest {
    @get:Rule val run = AppRun()

    /**
     * Only the children the list has laid out are returned, so the tests wait for three rows
     * before they read any.
     */
    private fun rows(): List<View> = run.find<RecyclerView>(R.id.r0).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** J25: the entries in order, the one whose prerequisite is pending locked; cancel and enrol again reach the server. */
    @Test
    fun curriculumListsEntriesAndEnrols() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.openByType(run.item("cur-induction"), true)
        run.waitUntil { run.shown() is CurriculumLandingFragment && rows().size == 3 }
        assertEquals(listOf("Staff handbook", "Fire Safety", "Reflective practice"), rows().map { text(it, R.id.entryTitle) })
        // The third entry's row is disabled because its prerequisite is still pending.
        assertEquals(listOf(true, true, false), rows().map { it.isEnabled })
        assertEquals("Locked", text(rows()[2], R.id.entryStatus))

        val enrol = run.find<TextView>(R.id.W1)
        // This label starts with a space; after enrolling again it reads just Cancel, not this
        // longer text.
        assertEquals(" Cancel enrolment", enrol.text.toString())
        enrol.performClick()
        run.waitUntil { enrol.text.toString() == "Enrol" }
        // Each click is checked on the enrolment the server stored, not only on the label.
        assertEquals("NotEnrolled", enrolment(run, "cur-induction"))
        enrol.performClick()
        run.waitUntil { enrol.text.toString() == "Cancel" }
        assertEquals("Pending", enrolment(run, "cur-induction"))
    }

    /** An entry opens once every prerequisite is completed; enrolment answers that come late or not at all change nothing. */
    @Test
    fun entryWaitsForEveryPrerequisiteAndLateOrMissingAnswersAreDropped() {
        // the reflection needs the course (not completed) and the handbook (completed)
        run.server!!.data().getAsJsonObject("catalogue").getAsJsonArray("items").first { it.asJsonObject["id"].asString == "cur-induction" }
            .asJsonObject.getAsJsonArray("entires")[2].asJsonObject.getAsJsonArray("prerequisiteIds").add("f-handbook")
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.openByType(run.item("cur-induction"), true)
        run.waitUntil { run.shown() is CurriculumLandingFragment && rows().size == 3 }
        // Adding the completed handbook as a second prerequisite does not unlock the entry while
        // the course is still not completed.
        assertEquals(listOf(true, true, false), rows().map { it.isEnabled })

        // the learner leaves before the cancel is answered
        synchronized(run.server!!) {
            run.find<TextView>(R.id.W1).performClick()
            run.pressBack()
        }
        // The cancel still reaches the server even though its screen was left.
        run.waitUntil { enrolment(run, "cur-induction") == "NotEnrolled" }
        run.settle()

        run.controller.openByType(run.item("cur-induction"), true)
        run.waitUntil { run.shown() is CurriculumLandingFragment && rows().size == 3 }
        // With the server stopped, the click's request fails, and the label must stay as it was.
        run.stopServer()
        val enrol = run.find<TextView>(R.id.W1)
        enrol.performClick()
        run.settle()
        assertEquals(" Cancel enrolment", enrol.text.toString())
    }

    /** J25: a download of an entry shows on its row while it runs, and goes at its end. */
    @Test
    fun entryRowShowsItsDownloadLive() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.openByType(run.item("cur-induction"), true)
        run.waitUntil { run.shown() is CurriculumLandingFragment && rows().size == 3 }
        // A lambda, so each call reads the row afresh instead of using a view captured once.
        val progress = { rows()[0].findViewById<View>(R.id.entryProgress).visibility }
        assertEquals(View.GONE, progress())
        synchronized(run.server!!) {
            // Enqueuing while the lock is held keeps the download running long enough for its
            // progress bar to be seen.
            run.app.downloadManager.enqueue(run.item("f-handbook"), false)
            run.waitUntil { progress() == View.VISIBLE }
        }
        run.waitUntil { progress() == View.GONE && run.item("f-handbook").isDownloaded(run.app) }
    }
}
