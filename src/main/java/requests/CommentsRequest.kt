package requests

/** Request body of approvals/ReadComments, {"params":{"category","domain"}}. */
class CommentsRequest(val params: Params) {

    /**
     * The property names become the body's keys under "params".
     */
    class Params(val category: String, val domain: String)
}
