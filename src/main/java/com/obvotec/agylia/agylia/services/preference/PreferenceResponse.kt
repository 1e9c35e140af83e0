package com.obvotec.agylia.agylia.services.preference

/** One preference's content (Base64 of a JSON list of item ids), as read and as written. */
class PreferenceResponse(val content: String)
