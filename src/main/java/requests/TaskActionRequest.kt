package requests

/** Request body of tasks/SetTask: the learner's answer and the action, "Save", "Submit" or "CancelSubmission". */
class TaskActionRequest(val itemId: String, val userRef: String, val answer: String, val action: String)
