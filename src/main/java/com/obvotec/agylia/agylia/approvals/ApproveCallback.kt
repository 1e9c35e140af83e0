/*
 * Handles the approve request's result: on a successful response it sets the shared approval
 * object's status to "Approved" and leaves the comment screen with a back press, skipped if the
 * fragment is detached.
 */
package com.obvotec.agylia.agylia.approvals

import app.approvals.Approval
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ApproveCallback(private val approval: Approval, private val fragment: ApprovalCommentFragment): Callback<Void> {
    override fun onFailure(call: Call<Void>, t: Throwable) {
        t.toString()
    }
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (response.isSuccessful) {
            approval.status = "Approved"
            fragment.activity?.onBackPressed()
        }
    }
}
