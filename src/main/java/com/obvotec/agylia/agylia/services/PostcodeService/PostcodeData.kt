package com.obvotec.agylia.agylia.services.PostcodeService

/** A postcode with its place: latitude and longitude (as text), district and clinical commissioning group. */
class PostcodeData(
    val postcode: String,
    val latitude: String,
    val longitude: String,
    val admin_district: String,
    val ccg: String
)
