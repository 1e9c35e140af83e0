package com.obvotec.agylia.agylia.services.AuthenticatorService

/** Answer of Authenticate: "Success", "RequiresApproval", "NotFound", "InvalidPassword", "Locked" or another status. */
class AuthResponse(val status: String)
