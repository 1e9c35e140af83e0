package com.obvotec.agylia.agylia.services.PAPIEndpoint.APIBody.Task

/**
 * Request body of tasks/GetTask, {"params":{"uid":<user ref>,"ref":<item id>}}.
 */
class GetTaskBody(itemId: String, userRef: String) {
    /**
     * Mind the order: Params takes the user ref first, the reverse of this constructor's (itemId,
     * userRef).
     */
    private val params = Params(userRef, itemId)

    private class Params(val uid: String, val ref: String)
}
