// Stand-in for the HTTP client these interceptors plug into: a body read as a stream.
package com.heytap.nearx.okhttp3

import java.io.InputStream

abstract class ResponseBody {
    abstract fun byteStream(): InputStream
}
