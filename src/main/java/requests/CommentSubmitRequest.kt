package requests

/** Request body of approvals/AddComment: the approval commented on, the comment's author and text, and what it is about. */
class CommentSubmitRequest(val target: Target, val author: Author, val content: Content) {

    class Target(val id: String, val domain: String)

    /**
     * Carries the comment's text together with who wrote it.
     */
    class Author(val text: String, val userRef: String, val userName: String)

    class Content(val category: String, val title: String, val note: String, val type: String)
}
