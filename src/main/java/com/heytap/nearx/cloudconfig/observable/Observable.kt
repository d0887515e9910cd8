package com.heytap.nearx.cloudconfig.observable

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * A hot source: values pushed with onNext reach every subscriber, on the executor given to
 * subscribeOn when there is one.
 */
class Observable<T> private constructor(private val onSubscribe: ObservableOnSubscribe<T>) : ErrorHandler {
    companion object {
        fun <T> create(onSubscribe: ObservableOnSubscribe<T>): Observable<T> = Observable(onSubscribe)
    }

    private var executor: Executor? = null
    private val subscribers = CopyOnWriteArrayList<(T) -> Any?>()

    fun subscribeOn(executor: Executor): Observable<T> {
        this.executor = executor
        return this
    }

    fun subscribe(subscriber: (T) -> Any?): Observable<T> {
        subscribers.add(subscriber)
        run { onSubscribe.subscribe { subscriber(it) } }
        return this
    }

    fun onNext(value: T) {
        subscribers.forEach { subscriber -> run { subscriber(value) } }
    }

    /** Subscribers take values only, so an error ends here, in the log. */
    override fun onError(e: Throwable) {
        Log.w("Observable", "query failed", e)
    }

    private fun run(block: () -> Unit) {
        executor?.execute(block) ?: block()
    }
}
