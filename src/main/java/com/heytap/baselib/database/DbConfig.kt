/*
 * Names a database, its version and its entity classes, one table each.
 */
package com.heytap.baselib.database

/**
 * 数据库名、版本和实体类，每个实体类一张表
 */
class DbConfig(val name: String, val version: Int, val entities: Array<Class<*>>) {
    constructor(name: String, version: Int, entity: Class<*>) : this(name, version, arrayOf(entity))
}
