// Stand-in for the HTTP client these interceptors plug into: a response as a value.
package com.heytap.nearx.okhttp3

class Response(
    private val request: Request,
    val code: Int,
    private val headers: Map<String, String> = emptyMap(),
    val body: ResponseBody? = null
) {
    fun code(): Int = code

    fun request(): Request = request

    fun header(name: String): String? = headers[name]

    fun newBuilder(): Builder = Builder(this)

    class Builder(private val response: Response) {
        private var body = response.body

        fun body(body: ResponseBody?): Builder = apply { this.body = body }

        fun build(): Response = Response(response.request, response.code, response.headers, body)
    }
}
