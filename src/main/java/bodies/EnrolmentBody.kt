package bodies

/**
 * Request body of EnrolLearner and UnenrolLearner, {"params":{"uid":<user name>,"ref":<enrolment ref>}};
 * the ref is "host:itemId:userRef".
 */
class EnrolmentBody(uid: String, ref: String) {
    /**
     * Read only when serialised; the property names become the JSON keys.
     */
    private val params = Params(uid, ref)

    private class Params(val uid: String, val ref: String)
}
