package com.obvotec.agylia.agylia.services.PAPIEndpoint

import androidx.annotation.Keep
import w9.c_2

/**
 * Keep stops shrinking from renaming these fields, which are matched by their serialized names.
 */
@Keep
data class RegisterEventInterestBodyParams(@c_2("uid") private val _userId: String?,
                           @c_2("ref") private val _eventId: String?) {

    /**
     * Missing values read as an empty string, never null.
     */
    val userId: String
        get() = _userId ?: ""

    val eventId: String
        get() = _eventId ?: ""
}
