/*
 * Opens the t-reflection task for alice and works its tabs through the UI, checking each effect
 * both on screen and on the server. openTask waits until the landing's TaskDetailFragment child
 * has a view, so its tabs can be clicked at once. serverTask asks the server directly over
 * ApiClient and waits for the answer, so the assertions compare the UI with what the server stored
 * rather than with the app's own state.
 */
package com.obvotec.agylia.agylia

import android.content.Intent
import android.text.Spanned
import android.widget.TextView
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment
import com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task.GetTaskBody
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import io.noties.markwon.core.spans.StrongEmphasisSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import requests.AttachmentRemovalRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import task.submission.TaskDetailFragment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** J31: alice's reflection task, opened as a search result opens it, with its Details, Submission and Comments tabs. */
@RunWith(RobolectricTestRunner::class)
class TaskTest {
    @get:Rule val run = AppRun()

    private fun openTask(signIn: Boolean = true): TaskLandingFragment {
        // Reopening the task within one test passes false, because alice is still signed in.
        if (signIn) run.signIn("alice", "Passw0rd!")
        run.controller.openByType(run.app.catalogueService.getItem("t-reflection")!!, true)
        run.waitUntil { (run.shown() as? TaskLandingFragment)?.childFragmentManager?.fragments?.any { it is TaskDetailFragment && it.view != null } == true }
        return run.shown() as TaskLandingFragment
    }

    /** The task as the server stores it for alice. */
    private fun serverTask(): TaskItem {
        var task: TaskItem? = null
        // A null body leaves task null, so the wait goes on until a body comes.
        ApiClient(run.app).getTask(GetTaskBody("t-reflection", "u1001"), object : Callback<TaskItem> {
            override fun onResponse(call: Call<TaskItem>, response: Response<TaskItem>) { task = response.body() }
            override fun onFailure(call: Call<TaskItem>, t: Throwable) = throw t
        })
        run.waitUntil { task != null }
        return task!!
    }

    @Test
    fun detailsShowTheTasksMarkdownAndItsAttachments() {
        val details = openTask().childFragmentManager.fragments.first { it is TaskDetailFragment }.requireView()
        val content = details.findViewById<TextView>(R.id.task_content).text as Spanned
        assertEquals("Reflect on what you learnt in your induction.", content.lines().first())
        assertTrue(content.contains("Write half a page about what you learnt"))
        // single() fails unless the markdown produced exactly one bold span, and that span must
        // cover the words half a page.
        val bold = content.getSpans(0, content.length, StrongEmphasisSpan::class.java).single()
        assertEquals("half a page", content.subSequence(content.getSpanStart(bold), content.getSpanEnd(bold)).toString())
        run.click("1 attachment")
        run.waitUntil { "reflection-template.pdf" in run.texts() }
        // back on the task screen, its title line shows the item's title (until the loaded task's state replaces it)
        run.resumeHome()
        assertEquals(listOf("Write a reflection", "Reflective practice"), listOf(R.id.titleText, R.id.nameText).map { run.shown()!!.requireView().findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun aSavedAnswerIsStoredASubmittedOneTurnsPendingAndCanBeCancelled() {
        val landing = openTask()
        run.click("Submission")
        val answer = landing.requireView().findViewById<TextView>(ResourceIds.answerInput)
        run.waitUntil { answer?.isShown == true }
        answer.text = "Where the exits are."
        run.click("Save")
        // The save is checked on the submission the server stored, not on the screen.
        run.waitUntil { serverTask().evidence!!.submissionText!!.text == "Where the exits are." }

        run.click("Submit")
        run.waitUntil { "Cancel" in run.texts() }
        assertEquals("Pending Approval", serverTask().task!!.completionState)
        assertTrue("Pending Approval" in run.texts())
        // While the submission is pending, the answer cannot be saved again.
        assertFalse(landing.requireView().findViewById<TextView>(ResourceIds.saveButton).isEnabled)

        run.click("Cancel")
        run.waitUntil { "Submit" in run.texts() }
        assertEquals("In progress", serverTask().task!!.completionState)
        assertTrue("In progress" in run.texts())

        // submitted again: the task opened anew shows the newest submitted answer
        answer.text = "The exits and the drill."
        // The answer view from before the cancel is reused, because the Submission tab stayed open
        // through the cancel.
        run.click("Submit")
        run.waitUntil { "Cancel" in run.texts() }
        run.pressBack()
        // The new landing is a fresh fragment, so the answer it shows has to be loaded again
        // rather than kept from the previous screen.
        openTask(signIn = false)
        run.click("Submission")
        run.waitUntil { "The exits and the drill." in run.texts() }
    }

    @Test
    fun aSubmitThatFailsOnTheNetworkCanBeSentAgain() {
        val landing = openTask()
        run.click("Submission")
        // Stopping the server first makes the submit fail on the network.
        run.stopServer()
        run.click("Submit")
        val action = landing.requireView().findViewById<TextView>(ResourceIds.actionButton)
        run.waitUntil { action.isEnabled }
        // After the failure the button is enabled again and shows its Submit label, so the submit
        // can be sent once more.
        assertEquals("Submit", action.text.toString())
    }

    @Test
    fun aTaskLeftBeforeItsSaveIsAnsweredStaysClosed() {
        openTask()
        run.click("Submission")
        // The save's answer is held back until after the back press, so it arrives when the
        // landing is already gone.
        run.withAnswersHeld { run.click("Save"); run.pressBack() }
        // A further round trip to the server after the held block ends, which gives the late save
        // answer time to reach the app before the check.
        serverTask()
        run.waitUntil { true }
        assertFalse(run.shown() is TaskLandingFragment)
    }

    @Test
    fun theTaskTabsComeBackWhenTheSystemRecreatesTheScreen() {
        openTask()
        run.click("Comments")
        run.waitUntil { "Remember to mention the drill." in run.texts() }
        // After the recreate the comment is shown again, and the Submission tab still responds to
        // a click.
        run.recreate()
        run.waitUntil { "Remember to mention the drill." in run.texts() }
        run.click("Submission")
        run.waitUntil { "The fire safety course showed me where the exits are." in run.texts() }
    }

    @Test
    fun aPostedCommentAppearsInTheThreadWithItsLocalTime() {
        val zone = TimeZone.getDefault()
        // Kolkata is five and a half hours from UTC, so a time formatted in the wrong zone would
        // show a different minute; the finally block restores the zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            val landing = openTask()
            run.click("Comments")
            run.waitUntil { landing.view?.findViewById<TextView>(ResourceIds.message_edt)?.isShown == true }
            landing.requireView().findViewById<TextView>(ResourceIds.message_edt).text = "I mentioned the drill."
            val sent = System.currentTimeMillis()
            run.click("Send")
            run.waitUntil { "I mentioned the drill." in run.texts() }
            assertEquals("I mentioned the drill.", serverTask().comments.last().comment)
            // Every minute between the click and the check is formatted in the zone set above. A
            // send at 10:59:50 checked at 11:00:05 gives both "at 10:59" and "at 11:00", so a
            // minute rolling over cannot fail the test.
            val minutes = (sent / 60_000..System.currentTimeMillis() / 60_000).map { SimpleDateFormat("dd-MMM-yyyy 'at' HH:mm").format(Date(it * 60_000)) }
            assertTrue(run.texts().any { it in minutes })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun removeAllEmptiesTheEvidenceOnTheServer() {
        openTask()
        run.click("Submission")
        run.click("Evidence")
        run.waitUntil { run.texts().containsAll(listOf("my-notes.pdf", "drill-photo.png")) }
        run.click("Remove all")
        // The check reads the server's evidence list, so a screen that emptied its list without
        // the request reaching the server would fail.
        run.waitUntil { serverTask().evidence!!.attachments.isEmpty() }
    }

    /** An evidence file is fetched from the content host over TLS into the content folder and handed to a viewer. */
    @Test
    fun anEvidenceFileIsDownloadedAndOpened() {
        openTask()
        run.click("Submission")
        run.click("Evidence")
        run.waitUntil { "my-notes.pdf" in run.texts() }
        run.click("my-notes.pdf")
        val viewer = run.nextStarted()
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        // The file is read back from the app's content folder, and its PDF text must name the
        // evidence path, which shows that the server's file was the one stored.
        val file = File(File(run.app.filesDir, "content"), "my-notes.pdf").readText(Charsets.ISO_8859_1)
        assertTrue(file.startsWith("%PDF") && "(evidence/my-notes.pdf)" in file)
    }

    /** An evidence file removed on the server (from another device) fails to download and is not handed to a viewer. */
    @Test
    fun anEvidenceFileThatFailsToDownloadIsNotOpened() {
        openTask()
        run.click("Submission")
        run.click("Evidence")
        run.waitUntil { "my-notes.pdf" in run.texts() }
        var removed = false
        // The server deletes the file while the screen still lists it.
        ApiClient(run.app).removeAttachment(AttachmentRemovalRequest("t-reflection", "u1001", "evidence/my-notes.pdf"), object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) { removed = response.isSuccessful }
            override fun onFailure(call: Call<Void>, t: Throwable) = throw t
        })
        run.waitUntil { removed }
        run.click("my-notes.pdf")
        // the download logs its failure as it ends
        run.waitUntil { ShadowLog.getLogsForTag("Error: ").isNotEmpty() }
        // The sleep and the wait give the end of the download time to start an activity before the
        // check that none was started.
        Thread.sleep(200)
        run.waitUntil { true }
        assertNull(shadowOf(run.app).nextStartedActivity)
    }
}
