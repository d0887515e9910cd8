package com.heytap.nearx.okhttp.trace

/**
 * The cloud config service of the trace settings; resolvers give it its config code.
 */
interface AppTraceConfigService
