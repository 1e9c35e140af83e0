package com.obvotec.agylia.agylia.services.PostcodeService

/** Answer of a postcode lookup. */
class PostcodeResult(val results: PostcodeData?)
