package com.heytap.httpdns.env

import com.heytap.httpdns.config.DnsEnv

/**
 * The DNS environment of an API environment and region. The server is the httpdns.server.url
 * setting in every environment.
 */
class EnvironmentVariant(val apiEnv: ApiEnv, region: String) : DnsEnv(region)
