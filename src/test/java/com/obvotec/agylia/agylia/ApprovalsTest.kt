/*
 * Tests a manager's approvals screen, reached from the account page after signing in through
 * AppRun. The tests tap the screen as a user would, with texts, popup menu choices and comment
 * forms. They check what shows and, through the app's own ApiClient, what the server then holds.
 * withAnswersHeld and stopServer cover answers that come late or never.
 */
package com.obvotec.agylia.agylia

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import app.approvals.Approval
import app.approvals.ApprovalComment
import com.obvotec.agylia.agylia.approvals.ApprovalCommentFragment
import com.obvotec.agylia.agylia.approvals.ApprovalCommentsFragment
import com.obvotec.agylia.agylia.approvals.ApprovalsFragment
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import requests.ApprovalsRequest
import requests.CommentsRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.time.Duration

/** J32 and J33: bob, alice's manager, on his approvals screen (from his account page). */
@RunWith(RobolectricTestRunner::class)
class ApprovalsTest {
    /**
     * Before each test the rule starts the server and the app, and waits until the home screen
     * shows.
     */
    @get:Rule val run = AppRun()

    /**
     * Waits for the action-required layout in the shown screen's view, which is the entry point
     * that every approvals test taps.
     */
    private fun openAccount() {
        run.signIn("bob", "Manag3r!")
        run.login.openAccount()
        run.waitUntil { run.shown()?.view?.findViewById<View>(ResourceIds.action_required_layout) != null }
    }

    /**
     * The wait needs both the fragment type and the "Pending" header, so the list has been filled
     * and not just created. It returns the screen's root view for direct lookups.
     */
    private fun openApprovals(): View {
        openAccount()
        run.click(run.app.getString(R.string.account_action_required))
        run.waitUntil { run.shown() is ApprovalsFragment && "Pending" in run.texts() }
        return run.shown()!!.requireView()
    }

    /** Chooses an entry of the popup menu on show. */
    private fun choose(title: String) {
        // Depth-first search for the first ListView in the popup's view tree, returning null if
        // there is none. The !! below then fails the test when no menu shows.
        fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        val menu = list(shadowOf(run.app).latestPopupWindow.contentView)!!
        // Matches each adapter item's text to the title. first throws if the menu holds no such
        // entry.
        val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == title }
        // A null view is enough for performItemClick, which passes the position and id to the
        // list's item click listener just as a tap does.
        menu.performItemClick(null, position, menu.adapter.getItemId(position))
    }

    private fun comment(text: String) {
        // The fragment can be current before its view is inflated, so the wait checks for both.
        run.waitUntil { run.shown() is ApprovalCommentFragment && run.shown()!!.view != null }
        run.shown()!!.requireView().findViewById<TextView>(ResourceIds.commentInput).text = text
        run.shown()!!.requireView().findViewById<View>(ResourceIds.submitButton).performClick()
    }

    /** What the server answers the app's client. */
    private fun <T> server(call: (ApiClient, Callback<T>) -> Unit): T {
        var answer: T? = null
        call(ApiClient(run.app), object : Callback<T> {
            override fun onResponse(c: Call<T>, response: Response<T>) { answer = response.body() }
            override fun onFailure(c: Call<T>, t: Throwable) = throw t
        })
        run.waitUntil { answer != null }
        return answer!!
    }

    /**
     * Reads all the user's approvals from the server and picks the one with this id. first throws
     * if the server no longer lists it.
     */
    private fun serverApproval(id: String) =
        server<ArrayList<Approval>> { api, callback -> api.fetchApprovals(ApprovalsRequest("u1002", "learning.portal.example"), callback) }.first { it.id == id }

    @Test
    fun pendingAndResolvedApprovalsSitInTheirSectionsAndATitleSearchFindsOne() {
        val screen = openApprovals()
        assertTrue(run.texts().containsAll(listOf("Pending", "Induction", "Resolved")))
        assertFalse("Reflective practice" in run.texts())
        run.click("Resolved")
        assertTrue("Reflective practice" in run.texts())

        // The search is not submitted. Right after it, the search list is still GONE. Only after
        // the main clock moves 500 ms is the approvals list hidden and the matching title shown,
        // and the match ignores case.
        screen.findViewById<SearchView>(ResourceIds.searchView).setQuery("REFL", false)
        run.waitUntil { true }
        assertEquals(View.GONE, screen.findViewById<View>(ResourceIds.searchList).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, screen.findViewById<View>(ResourceIds.approvalsList).visibility)
        assertTrue("Reflective practice" in run.texts())
        assertFalse("Induction" in run.texts())
        // a search that finds nothing empties the results on show
        screen.findViewById<SearchView>(ResourceIds.searchView).setQuery("zzz", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse("Reflective practice" in run.texts())
        // Clearing the query brings back both sections at once, with no idling.
        screen.findViewById<SearchView>(ResourceIds.searchView).setQuery("", false)
        assertTrue(run.texts().containsAll(listOf("Induction", "Reflective practice")))
    }

    @Test
    fun acceptingWithACommentResolvesTheApprovalOnTheServer() {
        openApprovals()
        run.click("Induction")
        choose("Accept")
        comment("Welcome to the programme.")
        run.waitUntil { run.shown() is ApprovalsFragment && "Resolved" in run.texts() }
        assertEquals("Approved", serverApproval("ap-1").status)
        run.click("Resolved")
        val texts = run.texts()
        // The accepted item now sits below the "Resolved" header, so it has moved into the
        // resolved section.
        assertTrue(texts.indexOf("Induction") > texts.indexOf("Resolved"))
        // The comment thread is looked up by the approval id with "approval-" in front. Exactly
        // one comment must be there.
        val comments = server<ArrayList<ApprovalComment>> { api, callback -> api.getComments(CommentsRequest(CommentsRequest.Params("approval-ap-1", "")), callback) }
        assertEquals("Welcome to the programme.", comments.single().text)
    }

    @Test
    fun screensLeftBeforeTheServerAnswersStayClosed() {
        openApprovals()
        run.click("Induction")
        choose("Accept")
        // The server synchronizes on itself, so its answers wait until both the submit and the
        // back press are done. The approval is still applied once they are released.
        run.withAnswersHeld { comment("Welcome to the programme."); run.pressBack() }
        assertEquals("Approved", serverApproval("ap-1").status)
        run.pressBack()
        // Opens the approvals screen and leaves it before its load is answered. The serverApproval
        // call costs a round trip, so the held answers have arrived and been handled before the
        // check that the account screen is still on show.
        run.withAnswersHeld { run.click(run.app.getString(R.string.account_action_required)); run.pressBack() }
        serverApproval("ap-1")
        run.waitUntil { true }
        assertTrue(run.shown()?.view?.findViewById<View>(ResourceIds.action_required_layout) != null)
    }

    @Test
    fun anUnreachableServerShowsTheEmptyState() {
        openAccount()
        // With the server stopped, the approvals request fails. The screen must show its empty
        // state and hide the loading view.
        run.stopServer()
        run.click(run.app.getString(R.string.account_action_required))
        run.waitUntil { run.shown() is ApprovalsFragment && run.shown()!!.requireView().findViewById<View>(ResourceIds.emptyState).isShown }
        assertEquals(View.GONE, run.shown()!!.requireView().findViewById<View>(ResourceIds.loadingView).visibility)
    }

    @Test
    fun rejectingNeedsAComment() {
        openApprovals()
        run.click("Induction")
        choose("Reject")
        run.waitUntil { run.shown() is ApprovalCommentFragment && run.shown()!!.view != null }
        val submit = run.shown()!!.requireView().findViewById<View>(ResourceIds.submitButton)
        // For a rejection, submit stays disabled while the comment is empty. The comment helper
        // fills the text, which enables the button, and then taps it.
        assertFalse(submit.isEnabled)
        comment("Please finish the handbook first.")
        assertTrue(submit.isEnabled)
        run.waitUntil { run.shown() is ApprovalsFragment }
        assertEquals("Rejected", serverApproval("ap-1").status)
    }

    @Test
    fun anAddedCommentAppearsInTheThread() {
        openApprovals()
        run.click("Resolved")
        run.click("Reflective practice")
        // Waits until the existing thread has loaded before adding to it, so the later check sees
        // the new comment together with the earlier ones.
        run.waitUntil { run.shown() is ApprovalCommentsFragment && "Well written, approved." in run.texts() }
        run.click("Add")
        comment("Thanks, Carol.")
        run.waitUntil { run.shown() is ApprovalCommentsFragment && "Thanks, Carol." in run.texts() }
        assertTrue(run.texts().containsAll(listOf("Please look at my reflection.", "Well written, approved.")))
    }
}
