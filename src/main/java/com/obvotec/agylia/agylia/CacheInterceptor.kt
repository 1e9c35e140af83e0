package com.obvotec.agylia.agylia

import okhttp3.CacheControl
import okhttp3.Response
import okhttp3.Interceptor
import java.util.concurrent.TimeUnit

class CacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var response = chain.proceed(chain.request())

        // The empty check protects pathSegments[0].
        if (response.request.url.pathSegments.isNotEmpty()) {
            if (response.request.url.pathSegments[0] == "media-server"
                || response.request.url.host.indexOf("cm-media-store") != -1
            ) {

                val cacheControl = CacheControl.Builder()
                    .maxAge(7, TimeUnit.DAYS)
                    .build()

                response = response
                    .newBuilder()
                    .removeHeader("Pragma")
                    .removeHeader("Cache-Control")
                    .header("Cache-Control", cacheControl.toString())
                    .build()
            }
        }


        return response
    }
}
