/*
 * Shows a task's written answer and sends save, submit or cancel-submission actions for it to the
 * server, each built as a TaskActionRequest from the catalogue item id, the user profile ref and
 * the current answer text. The fragment must live inside a TaskLandingFragment, which supplies the
 * catalogue item and the bottom sheet holder, and whose title is set to the task's completion
 * state after a successful action. onViewCreated fills the answer field and wires the save and
 * evidence buttons, then updateActionButton makes the action button submit or cancel according to
 * completionState. Network callbacks check that the view still exists before touching widgets.
 */
package task.submission

import android.os.Bundle
import android.util.Log
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.ColorRes
import com.obvotec.agylia.agylia.CustomUi.AttachmentSheet
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.DrawableRes
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskLandingFragment
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import requests.TaskActionRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the catalogue item, its task data (in the arguments, so the system can recreate it) and
 * the landing fragment, its parent, whose title is updated after server actions.
 */
class TaskSubmissionFragment : Fragment() {
    /**
     * Read from the parent on every access, so it throws if the parent is not a
     * TaskLandingFragment or its catalogueItem is null.
     */
    private val item: CatalogueItem get() = taskFragment.catalogueItem!!
    /**
     * Deserialised once, on first use, from the "task" argument; requireArguments throws if no
     * arguments were set.
     */
    val taskItem: TaskItem by lazy { requireArguments().getSerializable("task") as TaskItem }
    val taskFragment: TaskLandingFragment get() = parentFragment as TaskLandingFragment
    private val kind = "object"

    /**
     * Set in onViewCreated; the click handlers dereference it with !!, so they rely on the view
     * having been created first.
     */
    private var answerView: TextView? = null

    private val level = 1

    /**
     * Greys out the save button while the request is in flight and restores the active colour on
     * either outcome, so the colour signals a pending save.
     */
    private fun onSaveClicked(view: View?) {
        val inactiveColour = context?.resources?.getColor(ColorRes.inactiveText)
        requireView().findViewById<TextView>(ResourceIds.saveButton).setTextColor(inactiveColour!!)
        val id = item.id
        val ref = (activity as BaseActivity).userProfile!!.ref
        val answer = answerView!!.text.toString()
        val actionRequest = TaskActionRequest(
            id,
            ref,
            answer,
            "Save")
        val agyliaApplication = activity!!.application as AgyliaApplication// get AgyliaApplication
        val apiClient = ApiClient(agyliaApplication)
        // The local save and the catalogue refresh run before the request is posted, so they
        // happen whatever the server answers.
        taskItem.task!!.save()
        (activity as HomeActivity).refreshCatalogue()
        apiClient.postTaskAction(actionRequest, object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e("Task API", "Error submitting")
                // The callback can arrive after the view is gone; then there is nothing to update.
                this@TaskSubmissionFragment.view ?: return
                val activeColour = context?.resources?.getColor(ColorRes.activeText)
                requireView().findViewById<TextView>(ResourceIds.saveButton).setTextColor(activeColour!!)
            }
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                this@TaskSubmissionFragment.view ?: return
                // A non-successful HTTP status still arrives in onResponse, not onFailure; it
                // skips the title and button update but still restores the save button colour
                // below.
                if (response.isSuccessful) {
                    Log.e("Task API", "Submitting successful")
                    taskFragment.setTitleText(taskItem.task!!.completionState)
                    updateActionButton()
                }
                val activeColour = context?.resources?.getColor(ColorRes.activeText)
                requireView().findViewById<TextView>(ResourceIds.saveButton).setTextColor(activeColour!!)
            }
        })
    }

    /**
     * A new AttachmentSheet replaces whatever sheet the parent held, is filled with a copy of the
     * evidence attachments and the item id, and is shown through the activity's fragment manager.
     */
    private fun onEvidenceClicked(view: View?) {
        val attachments = taskItem.evidence!!.attachments.toList()
        taskFragment.setBottomSheetHolder(AttachmentSheet())
        taskFragment.getBottomSheetHolder()!!.setAttachments(attachments, this.item.id, true)
        taskFragment.getBottomSheetHolder()!!.show((activity as BaseActivity).supportFragmentManager, "ModalBottomSheet")
    }

    /**
     * Unlike submit, no button is disabled while the request runs, so repeated taps each post
     * their own cancel request.
     */
    private fun onCancelClicked(view: View?) {
        val id = item.id
        val ref = (activity as BaseActivity).userProfile!!.ref
        val answer = answerView!!.text.toString()
        val actionRequest = TaskActionRequest(
            id,
            ref,
            answer,
            "CancelSubmission")
        val agyliaApplication = activity!!.application as AgyliaApplication// get AgyliaApplication
        val apiClient = ApiClient(agyliaApplication)

        apiClient.postTaskAction(actionRequest, object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e("Task API", "Error cancelling")

            }
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.e("Task API", "cancelling successful")
                    // The local task is cancelled before the view check, so its state changes even
                    // when the reply arrives after the view is gone; only the screen update is
                    // skipped.
                    taskItem.task!!.cancel()
                    this@TaskSubmissionFragment.view ?: return
                    taskFragment.setTitleText(taskItem.task!!.completionState)
                    updateActionButton()
                }
            }
        })
    }

    /**
     * The catalogue refresh here runs before the request, so it cannot reflect the outcome of this
     * submit.
     */
    private fun onSubmitClicked(view: View?) {
        (activity as HomeActivity).refreshCatalogue()
        val id = item.id
        val ref = (activity as BaseActivity).userProfile!!.ref
        val answer = answerView!!.text.toString()
        val actionRequest = TaskActionRequest(
            id,
            ref,
            answer,
            "Submit")
        val agyliaApplication = activity!!.application as AgyliaApplication// get AgyliaApplication
        val apiClient = ApiClient(agyliaApplication)
       // The action button is disabled so a second tap cannot send a duplicate submit; the local
       // task state moves to submitted once the server accepts it, and a failure enables the
       // button again.
        requireView().findViewById<TextView>(ResourceIds.actionButton).setBackgroundResource(DrawableRes.disabledButton)
        requireView().findViewById<TextView>(ResourceIds.actionButton).isEnabled = false

        apiClient.postTaskAction(actionRequest, object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e("Task API", "Error submitting")
                this@TaskSubmissionFragment.view ?: return
                // The task state is unchanged on failure, so this re-enables the button and keeps
                // it as "Submit".
                updateActionButton()
            }
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.e("Task API", "Submitting successful")
                    // As with cancel, the local state moves to submitted before the view check, so
                    // it is kept even if the fragment's view has been destroyed.
                    taskItem.task!!.submit()
                    this@TaskSubmissionFragment.view ?: return
                    taskFragment.setTitleText(taskItem.task!!.completionState)
                    updateActionButton()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data != null) {
            val selectedFileUri: Uri? = data.data
            val path: String? = selectedFileUri?.path
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutIds.taskSubmission, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        answerView = view.findViewById(ResourceIds.answerInput)
        // For example, a state of "In progress" shows the current submission text; any other state
        // shows the text of the newest history entry, or an empty string when the history is
        // empty.
        val answer: String =
            if (taskItem.task!!.completionState=="In progress") {
                taskItem.evidence!!.submissionText!!.text
            } else {
                if (taskItem.evidence!!.submissionText!!.history.size > 0) {
                // The newest entry is the last one of the history.
                taskItem.evidence!!.submissionText!!.history.reversed()[0].text
            } else {
                ""
            }
            }
        answerView!!.setText(answer)
        // A completed task gets a read-only answer field, though the save button below is still
        // wired.
        if (taskItem.task!!.completionState==CatalogueItem.statusNames.completedLabel()) {
            answerView!!.isEnabled = false
        }
        requireView().findViewById<TextView>(ResourceIds.saveButton).setOnClickListener { onSaveClicked(it) }
        requireView().findViewById<TextView>(ResourceIds.evidenceButton).setOnClickListener { onEvidenceClicked(it) }
        // Runs last so the action button's label and listener match the task state loaded above.
        updateActionButton()

    }
    /**
     * Each call first re-enables the action button, undoing the disabled look that onSubmitClicked
     * sets, then picks label and listener from the state: "Pending Approval" gives "Cancel" with
     * save disabled, any other state gives "Submit" with save enabled. It uses requireView, so it
     * must only run while the view exists, which is why the callbacks check view first.
     */
    fun updateActionButton() {
        requireView().findViewById<TextView>(ResourceIds.actionButton).setBackgroundResource(DrawableRes.enabledButton)
        requireView().findViewById<TextView>(ResourceIds.actionButton).isEnabled = true

        if (taskItem.task!!.completionState == "Pending Approval") {
            //change to cancel button
            requireView().findViewById<TextView>(ResourceIds.actionButton).text = "Cancel"
            requireView().findViewById<TextView>(ResourceIds.saveButton).setTextColor(context!!.getColor(ColorRes.inactiveText))
            requireView().findViewById<TextView>(ResourceIds.saveButton).isEnabled = false
            requireView().findViewById<TextView>(ResourceIds.actionButton).setOnClickListener {
                onCancelClicked(it)
            }
        } else {
            requireView().findViewById<TextView>(ResourceIds.actionButton).text = "Submit"
            // Only this branch sets visibility; the cancel branch disables the save button but
            // leaves it visible.
            requireView().findViewById<TextView>(ResourceIds.saveButton).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ResourceIds.saveButton).setTextColor(context!!.getColor(ColorRes.activeText))
            requireView().findViewById<TextView>(ResourceIds.saveButton).isEnabled = true
            requireView().findViewById<TextView>(ResourceIds.actionButton).setOnClickListener {
                onSubmitClicked(it)
            }
        }
    }

}
