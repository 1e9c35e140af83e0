package com.obvotec.agylia.agylia

import je.d_2
import je.e0_2
import je.x_2
import java.util.concurrent.TimeUnit

class CacheInterceptor : x_2 {
    override fun a(chain: x_2.a_2): e0_2 {
        var response = chain.a(chain.i())

        if (response.Q().k().m().isNotEmpty()) {
            if (response.Q().k().m()[0] == "media-server"
                || response.Q().k().i().indexOf("cm-media-store") != -1
            ) {

                val cacheControl = d_2.a_2()
                    .c(7, TimeUnit.DAYS)
                    .a()

                response = response
                    .J()
                    .s("Pragma")
                    .s("Cache-Control")
                    .k("Cache-Control", cacheControl.toString())
                    .c()
            }
        }


        return response
    }
}
