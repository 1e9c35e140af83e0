package requests

/** Request body of approvals/ReadApprovals: the approver's user ref and the domain. */
class ApprovalsRequest(val userID: String, val domain: String)
