package com.obvotec.agylia.agylia.services.CloudContent

/** Request body of RequestContent: the client's address, the path to launch, the scope's host and the item id. */
class CloudContentRequest(val address: String, val path: String, val host: String, val id: String)
