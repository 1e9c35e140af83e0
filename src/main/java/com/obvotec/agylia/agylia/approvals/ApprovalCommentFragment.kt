/*
 * Shows a comment box for one approval and sends it as an approval, a rejection or a plain
 * comment, depending on the "state" argument read in onCreate along with the approval. As the user
 * types, the text watcher turns the submit button on or off. On click, onSubmitClick picks one of
 * three service methods by state. Each builds a request from the HomeActivity application's user
 * profile (and, for comments, the scope host) and sends it through a new ApiClient. On success the
 * screen is left with a back press; approve and reject results go through ApproveCallback and
 * RejectCallback, which also set the approval's status.
 */
package com.obvotec.agylia.agylia.approvals

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.approvals.Approval
import com.obvotec.agylia.agylia.ColorRes
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import requests.ApprovalRequest
import requests.CommentSubmitRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApprovalCommentFragment : Fragment() {
    /**
     * Filled from arguments in onCreate; the methods that submit dereference it with !!, so a
     * missing "approval" argument throws at submit time.
     */
    private var approval: Approval? = null
    /**
     * Only "approve", "reject" and "add" are acted on; any other value, or null, makes the submit
     * click do nothing.
     */
    private var state: String? = null

    private lateinit var submitButton: TextView
    private lateinit var commentInput: TextView

    // Section: Text watcher inner class for comment input
    private inner class CommentTextWatcher: TextWatcher {
        override fun afterTextChanged(editable: Editable) {}
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        /**
         * For example, in reject state clearing the text disables and greys the button, and typing
         * one character enables it again; in approve or add state every change enables it, even
         * one that empties the box.
         */
        override fun onTextChanged(c: CharSequence, start: Int, before: Int, count: Int) {
            // A rejection needs a comment before it can be submitted
            if (state == "reject" && c.isEmpty()) {
                submitButton.isEnabled = false
                submitButton.setTextColor(context!!.resources.getColor(ColorRes.disabledText))
            } else {
                submitButton.isEnabled = true
                submitButton.setTextColor(context!!.resources.getColor(ColorRes.enabledText))
            }
        }
    }
    /**
     * Created with the fragment and attached in onViewCreated, after submitButton is assigned,
     * because onTextChanged writes to that field.
     */
    private val commentWatcher = CommentTextWatcher()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            approval = it.getSerializable("approval") as Approval?
            state = it.getString("state")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.approvalCommentFragment, container, false)

        return view
    }

    // Section: LifeCycle
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        submitButton = view.findViewById(ResourceIds.submitButton)
        submitButton.setOnClickListener { onSubmitClick(it) }

        commentInput = view.findViewById(ResourceIds.commentInput)
        commentInput.addTextChangedListener(commentWatcher)

        // An approval may go out without a comment, so the button is enabled at once here; reject
        // and add states are left to the watcher.
        if (state == "approve") {
            submitButton.isEnabled = true
            submitButton.setTextColor(context!!.resources.getColor(ColorRes.enabledText))
        }
    }

    // Section: Event Handlers
    private fun onSubmitClick(view: View) {
        // The approval!! here throws if the fragment was opened without an "approval" argument.
        when (state) {
            "approve" -> submitApproval(approval!!)
            "reject" -> submitRejection(approval!!)
            "add" -> submitAddComment()
        }
    }

    // Section: Service Methods
    fun submitAddComment() {
        // Assumes the host activity is a HomeActivity with a scope and a user profile set; any of
        // these missing throws a cast or null error.
        val domain = (activity as HomeActivity).agyliaApplication.scope!!.host
        val userRef = (activity as HomeActivity).agyliaApplication.userProfile!!.ref
        val userName = (activity as HomeActivity).agyliaApplication.userProfile!!.name
        val apiClient: ApiClient = ApiClient((activity as HomeActivity).agyliaApplication)
        // Every approval field used here is forced non-null, so an approval lacking an id,
        // category, title, note or type throws before anything is sent.
        val req: CommentSubmitRequest = CommentSubmitRequest(
                CommentSubmitRequest.Target(approval!!.id!!, domain),
                CommentSubmitRequest.Author(commentInput.text.toString(), userRef, userName),
                CommentSubmitRequest.Content(approval!!.category!!, approval!!.title!!, approval!!.note!!, approval!!.type!!)
        )

        apiClient.submitComment(req, object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                // If the fragment has been detached, activity is null and the function returns
                // without showing the toast.
                Toast.makeText(activity ?: return, "Failed to comment please try again", Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // An unsuccessful HTTP response shows no message and keeps the user on this
                // screen.
                if (response.isSuccessful) {
                    activity?.onBackPressed()
                }
            }
        })
    }
    fun submitApproval(approval: Approval) {
        val apiClient: ApiClient = ApiClient((activity as HomeActivity).agyliaApplication)
        val userRef = (activity as HomeActivity).agyliaApplication.userProfile!!.ref
        // The request carries the user ref, a fixed string and the whole approval object.
        val apr: ApprovalRequest = ApprovalRequest(userRef, "mobile.admin-portal.example", approval)

        // The comment is optional for an approval and is attached only when the box is non-empty.
        if (commentInput.text.toString().length > 0) {
            val userName = (activity as HomeActivity).agyliaApplication.userProfile!!.name
            apr.addComment(ApprovalRequest.Comment(commentInput.text.toString(), userRef, userName))
        }

        // The callback gets this same approval and fragment, so it can set the approval's status
        // and close this screen.
        apiClient.approve(apr, ApproveCallback(approval, this))
    }
    /**
     * Same steps as submitApproval, but it sends through reject and hands the result to
     * RejectCallback.
     */
    fun submitRejection(approval: Approval) {
        val apiClient: ApiClient = ApiClient((activity as HomeActivity).agyliaApplication)
        val userRef = (activity as HomeActivity).agyliaApplication.userProfile!!.ref
        val apr: ApprovalRequest = ApprovalRequest(userRef, "mobile.admin-portal.example", approval)

        if (commentInput.text.toString().length > 0) {
            val userName = (activity as HomeActivity).agyliaApplication.userProfile!!.name
            apr.addComment(ApprovalRequest.Comment(commentInput.text.toString(), userRef, userName))
        }

        apiClient.reject(apr, RejectCallback(approval, this))
    }

    companion object
}
