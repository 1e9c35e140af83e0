/*
 * Lists the comments on one approval and offers back and add buttons; add reopens the comment
 * screen in "add" state. When the view is created, a new CommentsAdapter is built over the shared
 * list in CommentsHolder, stored in the holder and attached to the list view. A request for the
 * approval's comments is then sent with the approval's category and the scope host.
 * CommentsCallback later refills that same shared list and notifies the adapter held by
 * CommentsHolder.
 */
package com.obvotec.agylia.agylia.approvals

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.approvals.Approval
import app.approvals.CommentsAdapter
import app.approvals.CommentsHolder
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LayoutIds
import com.obvotec.agylia.agylia.ResourceIds
import com.obvotec.agylia.agylia.services.PAPIEndpoint.ApiClient
import requests.CommentsRequest

class ApprovalCommentsFragment : Fragment() {
    private var approval: Approval? = null

    private fun onBackClick(v: View) {
        activity!!.onBackPressed()
    }

    private fun onAddClick(v: View) {
        // Opens the comment screen for the approval with state "add", which it uses to send a plain
        // comment.
        val homeActivity = activity as HomeActivity
        // With no approval argument the add button does nothing.
        if (approval != null) {
            homeActivity.loginController.openApproval(approval!!, "add")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            approval = it.getSerializable("approval") as Approval?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(LayoutIds.approvalCommentsFragment, container, false)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter must be stored in CommentsHolder before getComments is called below, because
        // CommentsCallback reads it back with getAdapter()!! when the response arrives.
        CommentsHolder.setAdapter(CommentsAdapter(activity as HomeActivity, CommentsHolder.getComments()))
        val recyclerView: RecyclerView = view.findViewById(ResourceIds.commentsList)

        val backTextView: View = view.findViewById(ResourceIds.backButton)
        backTextView.setOnClickListener { onBackClick(it) }

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = CommentsHolder.getAdapter()

        val addTextView: TextView = view.findViewById(ResourceIds.addButton)
        val domain = (activity as HomeActivity).agyliaApplication.scope!!.host
        val apiClient: ApiClient = ApiClient((activity as HomeActivity).agyliaApplication)
        // Comments are looked up by category and host, not by approval id; approval!! and
        // category!! throw if either is missing.
        var req: CommentsRequest = CommentsRequest(CommentsRequest.Params(approval!!.category!!, domain))
        apiClient.getComments(req, CommentsCallback())
        addTextView.setOnClickListener { onAddClick(it) }
    }

    companion object
}
