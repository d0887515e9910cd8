package com.heytap.nearx.cloudconfig.observable

/**
 * Runs when an Observable gets a subscriber; it may emit at once.
 */
interface ObservableOnSubscribe<T> {
    fun subscribe(subscriber: (T) -> Unit)
}
