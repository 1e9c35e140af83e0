/*
 * Gson request body carrying a user id and an event id as "uid" and "ref"; its getters turn null
 * fields into empty strings.
 */
package com.obvotec.agylia.agylia.services.PAPIEndpoint

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class RegisterEventInterestBodyParams(@SerializedName("uid") private val _userId: String?,
                           @SerializedName("ref") private val _eventId: String?) {

    val userId: String
        get() = _userId ?: ""

    val eventId: String
        get() = _eventId ?: ""
}
