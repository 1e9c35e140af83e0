/*
 * Takes a fetched comment list and copies it into CommentsHolder's shared list in place, then
 * tells the holder's adapter to redraw; failures are only logged under the "Approvals" tag.
 */
package com.obvotec.agylia.agylia.approvals

import android.util.Log
import app.approvals.ApprovalComment
import app.approvals.CommentsHolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentsCallback: Callback<java.util.ArrayList<ApprovalComment>> {
    override fun onFailure(call: Call<java.util.ArrayList<ApprovalComment>>, t: Throwable) {
        Log.e("Approvals", t.toString())
    }
    override fun onResponse(call: Call<java.util.ArrayList<ApprovalComment>>, response: Response<java.util.ArrayList<ApprovalComment>>) {
        if (response.isSuccessful) {
            // The list is cleared and refilled in place rather than replaced, because the adapter
            // was built over this same list. A null body, or no adapter set in the holder, throws
            // here.
            CommentsHolder.getComments().clear()
            CommentsHolder.getComments().addAll(response.body()!!)
            CommentsHolder.getAdapter()!!.notifyDataSetChanged()
        }
    }
}
