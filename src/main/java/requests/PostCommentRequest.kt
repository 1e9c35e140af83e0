package requests

/** Request body of tasks/AddComment: the learner's comment on a task. */
class PostCommentRequest(val taskId: String, val userRef: String, val comment: String)
