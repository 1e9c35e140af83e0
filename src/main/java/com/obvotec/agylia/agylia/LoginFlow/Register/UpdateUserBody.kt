package com.obvotec.agylia.agylia.LoginFlow.Register

/** Request body of SetUser: the changed profile values by key, and the user's name. */
class UpdateUserBody(val values: LinkedHashMap<String, Any?>, val uid: String)
