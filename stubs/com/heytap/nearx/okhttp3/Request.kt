// Stand-in for the HTTP client these interceptors plug into: a request as a value.
package com.heytap.nearx.okhttp3

class Request(
    val url: HttpUrl,
    private val method: String = "GET",
    private val headers: Map<String, String> = emptyMap(),
    private val body: RequestBody? = null,
    private val tags: Map<Class<*>, Any> = emptyMap()
) {
    fun url(): HttpUrl = url

    fun method(): String = method

    fun header(name: String): String? = headers[name]

    fun body(): RequestBody? = body

    fun <T> tag(type: Class<out T>): T? = type.cast(tags[type])

    fun newBuilder(): Builder = Builder(this)

    class Builder(private val request: Request) {
        private var method = request.method
        private var body = request.body
        private val headers = request.headers.toMutableMap()

        fun header(name: String, value: String): Builder = apply { headers[name] = value }

        fun method(method: String, body: RequestBody?): Builder = apply {
            this.method = method
            this.body = body
        }

        fun build(): Request = Request(request.url, method, headers, body, request.tags)
    }
}
