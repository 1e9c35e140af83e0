package postcode

import com.obvotec.agylia.agylia.services.PostcodeService.PostcodeData

/** Answer of a lookup by place: the postcodes near it, nearest first. */
class PostcodeResponse(val result: List<PostcodeData>?)
