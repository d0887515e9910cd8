// Stand-in for the HTTP client these interceptors plug into: its settings, interceptors and pool.
package com.heytap.nearx.okhttp3

/**
 * Copies the builder's four switches into getters; unlike OkHttp, the built client keeps no
 * interceptors and always makes its own empty connection pool.
 */
class OkHttpClient(builder: Builder) {
    private val followRedirects = builder.followRedirects
    private val followSslRedirects = builder.followSslRedirects
    private val retryOnConnectionFailure = builder.retryOnConnectionFailure
    private val enableSpeedLimit = builder.enableSpeedLimit
    private val connectionPool = ConnectionPool()

    fun followRedirects(): Boolean = followRedirects

    fun followSslRedirects(): Boolean = followSslRedirects

    fun retryOnConnectionFailure(): Boolean = retryOnConnectionFailure

    fun enableSpeedLimit(): Boolean = enableSpeedLimit

    fun connectionPool(): ConnectionPool = connectionPool

    class Builder {
        internal var followRedirects = true
        internal var followSslRedirects = true
        internal var retryOnConnectionFailure = true
        internal var enableSpeedLimit = false
        private val interceptors = mutableListOf<Interceptor>()

        fun followRedirects(follow: Boolean): Builder = apply { followRedirects = follow }

        fun retryOnConnectionFailure(retry: Boolean): Builder = apply { retryOnConnectionFailure = retry }

        fun enableSpeedLimit(enable: Boolean): Builder = apply { enableSpeedLimit = enable }

        fun interceptors(): MutableList<Interceptor> = interceptors

        fun addInterceptor(interceptor: Interceptor): Builder = apply { interceptors.add(interceptor) }

        fun build(): OkHttpClient = OkHttpClient(this)
    }
}
