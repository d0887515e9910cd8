// Stand-in for the HTTP client these interceptors plug into: a body that writes itself out.
package com.heytap.nearx.okhttp3

import java.io.OutputStream

abstract class RequestBody {
    abstract fun writeTo(sink: OutputStream)
}
