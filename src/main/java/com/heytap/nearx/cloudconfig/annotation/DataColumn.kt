package com.heytap.nearx.cloudconfig.annotation

/**
 * The CoreEntity column a field is read from: index 1 is data1.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DataColumn(val index: Int)
