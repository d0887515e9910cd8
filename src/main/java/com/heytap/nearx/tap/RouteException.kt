package com.heytap.nearx.tap

import java.io.IOException

/**
 * 建立连接时所有路由都失败，[cause] 是最后一次失败
 */
class RouteException(cause: IOException) : RuntimeException(cause)
