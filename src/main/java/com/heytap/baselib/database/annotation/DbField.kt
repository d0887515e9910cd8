package com.heytap.baselib.database.annotation

/**
 * 字段对应的列名，不标注时用字段名
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DbField(val columnName: String)
