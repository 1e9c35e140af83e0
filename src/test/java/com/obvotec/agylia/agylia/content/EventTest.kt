/*
 * Opens the e-firstaid event for alice and works its session rows, confirmation dialogs and
 * interest button, checking each step on the user data the server stored. statuses reads each
 * attached row's status text in list order, and row 3 is the session stored as s-firstaid-1.
 * Answers held back by the lock on the server object reach the app only after the learner has
 * left, and they must not disturb anything there.
 */
package com.obvotec.agylia.agylia.content

import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.AppRun
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.EventItemFragment
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EventTest {
    @get:Rule val run = AppRun()

    /**
     * Each status joins the session's state and the learner's enrolment, as in Open · Enrolled.
     */
    private fun statuses(): List<String> = run.find<RecyclerView>(R.id.sessionsList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.sessionStatus).text.toString() }
    }

    /** J26: the sessions, latest first; enrolling in one is confirmed and reaches the server; interest is registered once. */
    @Test
    fun eventEnrolsInASessionAndRegistersInterest() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.openByType(run.item("e-firstaid"), true)
        run.waitUntil { run.shown() is EventItemFragment && statuses().size == 4 }
        assertEquals(listOf("Upcoming · NotEnrolled", "Open · NotEnrolled", "Cancelled · NotEnrolled", "Open · NotEnrolled"), statuses())
        // The count is waited for rather than read at once, since it may be filled in after the
        // sessions appear.
        run.waitUntil { run.find<TextView>(R.id.attachmentsCount).text.toString() == "2 attachments" }

        val sessions = run.find<RecyclerView>(R.id.sessionsList)
        sessions.getChildAt(3).performClick()
        run.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you want to enrol on this session?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.waitUntil { statuses().getOrNull(3) == "Open · Enrolled" }
        // The first user in the server data is the one whose sessions and interests these tests
        // read.
        val stored = run.server!!.data().getAsJsonArray("users")[0].asJsonObject.getAsJsonObject("sessions")
        assertEquals("Enrolled", stored.get("s-firstaid-1").asString)

        val register = run.find<Button>(R.id.registerInterest)
        assertTrue(register.isEnabled)
        register.performClick()
        run.waitUntil { register.text.toString() == "Interest registered" }
        // Once interest is registered the button is disabled, so it can be registered only once.
        assertFalse(register.isEnabled)
        assertTrue(run.server!!.data().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("interests").toString().contains("e-firstaid"))
    }

    /** Answers that arrive after the learner left the event (a refresh after an enrolment, the interest, the attachments) change nothing there. */
    @Test
    fun answersAfterTheLearnerLeftTheEventAreDropped() {
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.openByType(run.item("e-firstaid"), true)
        run.waitUntil { run.shown() is EventItemFragment && statuses().size == 4 }
        run.find<RecyclerView>(R.id.sessionsList).getChildAt(3).performClick()
        run.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.waitUntil { statuses().getOrNull(3) == "Open · Enrolled" }
        // Leaving the event and refreshing home lets the answers that follow the enrolment arrive
        // while the event is closed.
        run.pressBack()
        run.pullToRefresh()
        run.waitUntil { !run.home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }

        synchronized(run.server!!) {
            run.controller.openByType(run.item("e-firstaid"), true)
            run.waitUntil { run.shown() is EventItemFragment && statuses().size == 4 }
            // The interest is clicked and the event is left while the lock holds the server's
            // answer back.
            run.find<Button>(R.id.registerInterest).performClick()
            run.pressBack()
        }
        // The interest is stored on the server even though its answer reaches no screen; settle
        // then lets the late answers run, and the test passes if none of them throws.
        run.waitUntil { run.server!!.data().getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("interests").toString().contains("e-firstaid") }
        run.settle()
    }

    /** Upcoming and cancelled sessions offer nothing; an enrolled session offers to cancel the place, which the server then frees. */
    @Test
    fun sessionTapOffersWhatTheSessionAllows() {
        // The session is marked as enrolled on the server before sign-in, so the app loads it in
        // that state.
        run.server!!.data().getAsJsonArray("users")[0].asJsonObject.getAsJsonObject("sessions").addProperty("s-firstaid-1", "Enrolled")
        run.signInWithCatalogue("alice", "Passw0rd!")
        run.controller.openByType(run.item("e-firstaid"), true)
        run.waitUntil { run.shown() is EventItemFragment && statuses().size == 4 }
        val sessions = run.find<RecyclerView>(R.id.sessionsList)
        // Rows 0 and 2 are the Upcoming and Cancelled sessions, and tapping them must open no
        // dialog.
        sessions.getChildAt(0).performClick()
        sessions.getChildAt(2).performClick()
        run.waitUntil { true }
        assertEquals(null, ShadowDialog.getLatestDialog())

        sessions.getChildAt(3).performClick()
        run.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // For an enrolled session the dialog offers to cancel the place instead of enrolling.
        assertEquals("Cancel place", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.waitUntil { statuses().getOrNull(3) == "Open · NotEnrolled" }
        val stored = run.server!!.data().getAsJsonArray("users")[0].asJsonObject.getAsJsonObject("sessions")
        // The server frees the place by storing NotEnrolled.
        assertEquals("NotEnrolled", stored.get("s-firstaid-1").asString)
    }
}
