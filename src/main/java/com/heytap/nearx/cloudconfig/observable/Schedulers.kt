/*
 * One process-wide cached thread pool, handed out by io() or used directly by execute.
 */
package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object Schedulers {
    private val io: Executor = Executors.newCachedThreadPool()

    fun io(): Executor = io

    fun execute(runnable: Runnable) = io.execute(runnable)
}
