package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.service.StateListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One config's version, file, state and last step; observers hear each change of its status.
 */
class ConfigTrace(val configId: String, var configType: Int, val stateListener: StateListener) {
    @Volatile
    var configVersion = 0
    @Volatile
    var configPath = ""
    @Volatile
    var state = ConfigTypes.STATE_INIT
        set(value) {
            val old = status()
            field = value
            notifyStatus(old)
        }
    /** The last step that ConfigUpdateManager reported: a version, or a code below 0. */
    @Volatile
    var currentStep = 0
        set(value) {
            val old = status()
            field = value
            notifyStatus(old)
        }

    private val observers = CopyOnWriteArrayList<(Int) -> Unit>()

    fun type() = configType

    /** The store follows the config type. */
    fun storeType() = configType

    fun status() = if (currentStep < 0) currentStep else state

    fun observe(observer: (Int) -> Unit) {
        observers.add(observer)
    }

    /** True when the status is this trace's own and a loaded config file stands behind it. */
    fun matches(status: Int) = status == status() && ConfigTypes.isReady(state) && configPath.isNotEmpty()

    fun message() = "config $configId version $configVersion has status ${status()}"

    private fun notifyStatus(old: Int) {
        val status = status()
        if (status != old) observers.forEach { it(status) }
    }
}
