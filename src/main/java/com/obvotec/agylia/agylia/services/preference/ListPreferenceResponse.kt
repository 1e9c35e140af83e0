package com.obvotec.agylia.agylia.services.preference

/** One of the user's preferences: its key and when it was last set (yyyy-MM-dd'T'HH:mm:ss'Z'). */
class ListPreferenceResponse(val type: String, val timestamp: String)
