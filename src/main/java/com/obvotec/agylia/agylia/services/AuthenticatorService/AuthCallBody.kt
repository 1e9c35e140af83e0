package com.obvotec.agylia.agylia.services.AuthenticatorService

/** Request body of Authenticate: the user name and password to check. */
class AuthCallBody(val username: String, val password: String)
