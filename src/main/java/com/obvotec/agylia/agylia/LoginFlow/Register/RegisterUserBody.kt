package com.obvotec.agylia.agylia.LoginFlow.Register

/** Request body of RegisterUser: the new user's details by field name, and the password. */
class RegisterUserBody(val userDetails: HashMap<String, String>, val password: String)
