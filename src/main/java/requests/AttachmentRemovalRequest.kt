package requests

/** Request body of tasks/RemoveAttachment: one file of the learner's evidence for a task. */
class AttachmentRemovalRequest(val itemId: String, val userRef: String, val launchPath: String)
