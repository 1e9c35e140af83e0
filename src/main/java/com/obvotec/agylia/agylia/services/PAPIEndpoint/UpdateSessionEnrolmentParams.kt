/*
 * Gson request body that changes a user's enrolment on a session, sent as "uid", "ref" and
 * "status". Its getters return empty strings for null fields. The companion holds the two status
 * strings.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UpdateSessionEnrolmentParams(@SerializedName("uid") private val _userId: String?,
                                @SerializedName("ref") private val _sessionId: String?,
                                @SerializedName("status") private val _status: String?) {

    val userId: String
        get() = _userId ?: ""

    val sessionId: String
        get() = _sessionId ?: ""

    val status: String
        get() = _status ?: ""

    companion object {

        const val ENROL_STATUS = "Enrolled"
        const val UNENROL_STATUS = "NotEnrolled"
    }
}
