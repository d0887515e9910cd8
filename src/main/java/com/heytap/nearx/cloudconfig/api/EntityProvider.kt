package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.service.ConfigService

/**
 * A config's store, as queries see it.
 */
typealias EntityProvider<T> = ConfigService<T>
