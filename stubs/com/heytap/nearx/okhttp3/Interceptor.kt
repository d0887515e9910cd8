// Stand-in for the HTTP client these interceptors plug into: only the members this project calls.
package com.heytap.nearx.okhttp3

import java.io.IOException

interface Interceptor {
    @Throws(IOException::class)
    fun intercept(chain: Chain): Response

    interface Chain {
        fun request(): Request

        @Throws(IOException::class)
        fun proceed(request: Request): Response
    }
}
