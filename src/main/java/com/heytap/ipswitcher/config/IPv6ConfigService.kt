package com.heytap.ipswitcher.config

/**
 * The cloud config service of the IPv6 switcher's settings; resolvers give it its config code.
 */
interface IPv6ConfigService
