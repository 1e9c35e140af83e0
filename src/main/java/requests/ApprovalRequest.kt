package requests

import app.approvals.Approval

/** Request body of approvals/AcceptApproval and RejectApproval, with the approver's optional comment. */
class ApprovalRequest(val userRef: String, val domain: String, val approval: Approval) {
    /**
     * Null until addComment. Only addComment can set it.
     */
    var comment: Comment? = null
        private set

    fun addComment(comment: Comment) {
        this.comment = comment
    }

    class Comment(val text: String, val userRef: String, val userName: String)
}
