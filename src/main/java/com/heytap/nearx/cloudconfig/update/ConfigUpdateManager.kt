/*
 * Decides, for a batch of config codes, whether each one is downloaded, deleted or only reported,
 * based on a server check-update response. updateConfigs queues an UpdateTask that pairs each
 * non-empty code with its local version and calls checkUpdate. checkUpdate claims the codes in
 * checkingConfigCodes, sends the request, releases the codes, validates the response and routes
 * each returned item through handleConfigItems. Items with a newer remote version go to
 * downloadConfigItem, which fetches the payload and hands it to a file, database or zip task by
 * type. Outcomes reach stateListener as numeric state codes, and the stored max version advances
 * only when every download in the batch succeeds.
 */
package com.heytap.nearx.cloudconfig.update

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.service.ConfigPathUtil
import com.heytap.nearx.cloudconfig.observable.Schedulers
import com.heytap.nearx.cloudconfig.service.StateListener
import com.heytap.nearx.cloudconfig.update.task.DatabaseConfigTask
import com.heytap.nearx.cloudconfig.update.task.FileConfigTask
import com.heytap.nearx.cloudconfig.update.task.NetSourceDownCloudTask
import com.heytap.nearx.cloudconfig.update.task.ZipConfigTask
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Checks configs for updates and downloads, deletes or reports them according to the check-update response.
 */
internal class ConfigUpdateManager(
    private val dirConfig: ConfigDirectory,
    private val logger: Logger,
    private val stateListener: StateListener,
    private val httpClient: HttpClient,
    private val checkUpdateRequest: CheckUpdateClient,
    private val signatureKey: String,
    private val iLogic: ConfigLogic
) {


    /**
     * Codes added just before a download starts and removed by markDownloadFinished; it is a plain
     * ArrayList, so every access in this class happens inside synchronized(lock).
     */
    private val downloadingConfigCodes = ArrayList<String>()
    /**
     * Zero-length array used only as the monitor for downloadingConfigCodes.
     */
    private val lock = ByteArray(0)
    /**
     * Codes whose check request is in flight; elements are nullable because
     * CheckUpdateConfigItem.config_code is nullable.
     */
    private val checkingConfigCodes = CopyOnWriteArraySet<String?>()

    /**
     * Reports state -5 for the item; the !! on type and config_code throws if either is null, and
     * checkUpdate's catch absorbs that.
     */
    private fun notifyAlreadyCached(configItem: UpdateConfigItem) {
        log("local configItem has already cached $configItem", "Load")
        stateListener.onStateChanged(
            configItem.type!!,
            configItem.config_code!!,
            -5,
            IllegalArgumentException("配置项已存在。")
        )

    }

    /**
     * localVsn is used only inside the message text; the listener receives -8 as the state.
     */
    private fun notifyDeleted(configItem: UpdateConfigItem, localVsn: Int) {
        val errorMessage =
            "后台已删除停用配置，配置项code [${configItem.config_code}]，配置项Version [${localVsn}]，请检查对应配置项是否正确！！"
        stateListener.onStateChanged(
            configItem.type!!,
            configItem.config_code!!,
            -8,
            IllegalArgumentException(errorMessage)
        )
    }

    private fun log(message: Any?, domain: String) {
        logger.log(domain, message.toString())
    }

    /**
     * A null type is reported as 0, so the listener always gets a non-null type.
     */
    private fun notifyInvalidConfig(configKey: String, type: Int?) {
        val errorMessage = "非法的产品id 或 配置项code [${configKey}]，请检查配置后台对应配置项是否正确！！"
        logger.logWarn("DataSource", errorMessage)
        stateListener.onStateChanged(
            type ?: 0,
            configKey,
            -2,
            IllegalArgumentException(errorMessage)
        )
    }

    /**
     * Records the current time in the check-time file first, then reports -101 with type 0 for
     * every code in the request, not just the ones that failed.
     */
    private fun notifyRequestFailed(checkUpdateList: List<CheckUpdateConfigItem>) {
        dirConfig.checkTimeFile().write(System.currentTimeMillis().toString())
        checkUpdateList.forEach {
            stateListener.onStateChanged(
                0,
                it.config_code!!,
                -101,
                IllegalStateException("request configs failed when checking update..")
            )
        }

    }

    /**
     * A code that is not in the list is left untouched, so calling this twice for the same code is
     * harmless.
     */
    fun markDownloadFinished(configId: String) {
        synchronized(lock) {
            if (downloadingConfigCodes.contains(configId)) {
                downloadingConfigCodes.remove(configId)
            }
        }

    }

    /**
     * Returns true only when no Throwable escaped the download and downloadState reports success;
     * the listener notification and the report in finally run whatever the outcome.
     */
    private fun downloadConfigItem(
        context: Context,
        configItem: UpdateConfigItem
    ): Boolean {
        var state = false
        // The same status object is passed to the download task and the type-specific task, and is
        // read in finally to decide the result.
        val downloadState = iLogic.createDownloadStatus(configItem)
        try {
            val downloadResult = NetSourceDownCloudTask(
                dirConfig,
                httpClient,
                downloadState,
                configItem,
                signatureKey
            ).process()
            // Both branches set state to true, so a failed file check is signalled only through
            // downloadState and the final isSuccess() test.
            state = if (downloadResult.isSuccess()) {
                log(
                    "network unzip NetConfigItem[${downloadResult.netConfigItem()?.name}] and copy to dir: ${downloadResult.tempFile()}",
                    "Down"
                )
                // config type 2: file, 1: database, 3: zip
                when (configItem.type) {
                    2 -> {
                        log(
                            "network unzip ConfigItem[${downloadResult.netConfigItem()?.name}] and copy to file dir: ${downloadResult.tempFile()}",
                            "Down"
                        )
                        FileConfigTask(dirConfig, downloadResult, downloadState).process()
                    }

                    1 -> {
                        log(
                            "network unzip ConfigItem[${downloadResult.netConfigItem()?.name}] and copy to database dir: ${downloadResult.tempFile()}",
                            "Down"
                        )
                        DatabaseConfigTask(dirConfig, downloadResult, downloadState).process()
                    }

                    3 -> {
                        log(
                            "network unzip ConfigItem[${downloadResult.netConfigItem()?.name}] and copy to ZIPFile dir: ${downloadResult.tempFile()}",
                            "Down"
                        )
                        ZipConfigTask(dirConfig as ConfigPathUtil, downloadResult, downloadState).process()
                    }

                    else -> {
                        // An unknown type is only logged; the item still counts as handled unless
                        // downloadState records a failure.
                        log(
                            "Exception unzip ConfigItem[${downloadResult.netConfigItem()?.name}] and copy to Error dir: ${downloadResult.tempFile()}",
                            "Down"
                        )
                    }
                }
                true
            } else {
                log(
                    "network ConfigItem[${downloadResult.netConfigItem()?.name}] ${downloadResult.tempFile()} taskName:NetSourceDownCloudTask checkFileFailed",
                    "Down"
                )
                true
            }

        } catch (e: Throwable) {
            // Recording the error makes downloadState report failure, so finally notifies the
            // listener; state keeps its initial false.
            downloadState.recordError(e)
        } finally {
            // Runs on the success and the exception path alike, using the error code and message
            // that downloadState has accumulated.
            if (!downloadState.isSuccess()) {
                stateListener.onStateChanged(
                    configItem.type!!,
                    configItem.config_code!!,
                    downloadState.errorCode(),
                    IllegalStateException(
                        "exception throw when download target configItem.." +
                                "${configItem.config_code}, message-> ${downloadState.errorMessage()}"
                    )
                )
            }

            // The report is sent only when toMap yields a map.
            downloadState.toMap(context)?.let {
                iLogic.report(context, "10010", "10011", it)
            }
        }

        return state && downloadState.isSuccess()

    }

    /**
     * An empty or null item_list passes, so the caller can handle the empty case itself. Otherwise
     * every requested code must appear in the response. For example, request [a, b] with response
     * [a] reports -11 for b and returns false at the first missing code.
     */
    private fun checkResponseMatches(
        checkUpdateList: List<CheckUpdateConfigItem>,
        response: CheckUpdateConfigResponse
    ): Boolean {
        val returnConfigList: MutableList<String> = ArrayList()
        if (response.item_list.isNullOrEmpty()) return true
        response.item_list?.forEach {
            returnConfigList.add(it.config_code!!)
        }
        checkUpdateList.forEach {
            if (!returnConfigList.contains(it.config_code)) {
                stateListener.onStateChanged(
                    0,
                    it.config_code!!,
                    -11,
                    IllegalStateException(
                        "response config_code:$returnConfigList " +
                                "no match request config_code:${it.config_code}, response data:${response.item_list}"
                    )
                )
                return false
            }
        }
        return true
    }

    private fun getLocalVersion(configKey: String): Int {
        return dirConfig.getVersion(configKey)
    }

    /**
     * Sorts each item by its remote version. Take remote 5: local 3 downloads it, local 5 reports
     * it as cached, local 7 reports it as deleted for type 3 and as cached otherwise. Only
     * downloads change success. Negative versions other than -1 and -2 match no branch and are
     * skipped silently.
     */
    private fun handleConfigItems(
        context: Context,
        configItems: List<UpdateConfigItem>
    ): Boolean {
        var success = true
        configItems.forEach {
            // A null version becomes 0 and lands in the stopped-config branch.
            val version = it.version ?: 0
            val configCode = it.config_code!!
            val localVersion = getLocalVersion(configCode)
            when {
                version > 0 -> {
                    //version > 0: compare with the local version
                    when {
                        //local version is already up to date
                        localVersion == version -> {
                            notifyAlreadyCached(it)
                        }

                        //local version is newer: zip configs are reported as deleted, others as already cached
                        localVersion > version -> {
                            if (it.type != null && it.type == 3) {
                                notifyDeleted(it, localVersion)
                            } else {
                                notifyAlreadyCached(it)
                            }
                        }
                        //remote version is newer: download it
                        else -> {
                            log("start download ConfigItem: $it", "Load")
                            // The remote version is reported as the state before the download
                            // starts.
                            stateListener.onStateChanged(it.type!!, configCode, version)
                            synchronized(lock) {
                                downloadingConfigCodes.add(configCode)
                            }
                            // The infix and evaluates both sides, so later downloads still run
                            // after an earlier one failed.
                            success = success and downloadConfigItem(context, it)
                        }
                    }
                }
                //version -1: delete the local config, except for zip configs which are reported as deleted
                version == -1 -> {
                    // Covers every type except 3, including a null type.
                    if (it.type == null || it.type != 3) {
                        val localVsn = getLocalVersion(configCode)
                        // The path is built from the local version, with a null type treated as 0.
                        val file = File(
                            ConfigPathUtil
                                .configPath(dirConfig, configCode, localVsn, it.type ?: 0)
                        )
                        if (file.exists()) {
                            dirConfig.delete(configCode, it.type ?: 0, file)
                            log(
                                "start delete local ConfigItem: $file",
                                "Clean"
                            )
                        } else {
                            log("unavailable module was found $configCode", "Clean")
                        }
                        // Sent whether or not a file existed, carrying -1 as the state and the
                        // path that was checked.
                        stateListener.onStateChanged(
                            it.type ?: 0,
                            configCode,
                            version,
                            file.path
                        )
                    } else {
                        notifyDeleted(it, localVersion)
                    }
                }
                version == -2 -> { //config_code非法
                    notifyInvalidConfig(configCode, it.type)
                }
                version == 0 -> { //后台已停用配置

                    val errorMessage =
                        "后台已停用配置，配置项code [${configCode}]，请检查对应配置项是否正确！！"
                    logger.logWarn("DataSource", errorMessage)
                    stateListener.onStateChanged(
                        it.type ?: 0,
                        configCode,
                        -3,
                        IllegalArgumentException(errorMessage)
                    )
                }
            }
        }
        return success
    }


    /**
     * Exceptions thrown while checking are only logged and passed to iLogic.logError; no listener
     * state is sent for them.
     */
    fun checkUpdate(context: Context, checkUpdateList: List<CheckUpdateConfigItem>) {
        try {
            // Guarded by the set's own monitor so two callers can't both claim the same code.
            // Codes already being checked are skipped, and the codes claimed here are removed once
            // the request returns or throws.
            val targetList = synchronized(checkingConfigCodes) {
                // Skips codes another caller is still checking; duplicates within one request are
                // not removed.
                val targets = checkUpdateList.filterNot {
                    checkingConfigCodes.contains(it.config_code)
                }.toList()
                // This return leaves checkUpdate entirely, so nothing is claimed and no request is
                // made.
                if (targets.isEmpty()) return
                targets.forEach {
                    val configCode = it.config_code
                    // Each claimed code is passed to stateListener.markDownloadFinished before
                    // being marked as in flight.
                    stateListener.markDownloadFinished(configCode.toString())
                    checkingConfigCodes.add(configCode)
                }
                return@synchronized targets
            }

            log("will $targetList", "DataSourceManager")
            // The finally releases the claimed codes even when the request throws; the exception
            // then reaches the outer catch.
            val response = try {
                checkUpdateRequest.checkUpdate(targetList, dirConfig.localVersion())
            } finally {
                checkingConfigCodes.removeAll(targetList.map { it.config_code }.toList())
            }
            // On a mismatch the method returns before any version or check time is written.
            if (!checkResponseMatches(targetList, response)) return
            if (response.error_code != 200) {
                log(
                    "request failed, errorCode is ${response.error_code}. please check network , request params or server response",
                    "Request"
                )
                notifyRequestFailed(targetList)
            } else if (response.item_list.isNullOrEmpty()) {
                log("config update list is empty, need not to pull new configs", "Request")
                // An empty list is reported to each code as a request failure, yet a positive
                // product_max_version is still stored.
                notifyRequestFailed(targetList)
                if (response.product_max_version != null &&
                    response.product_max_version > 0
                ) {
                    dirConfig.setMaxVersion(response.product_max_version)
                }
                return

            } else if (response.product_max_version == null || response.product_max_version <= 0) {
                log("unavailable checkUpdate Request, maxVersion is 0", "Request")
                response.item_list!!.filter {
                    it.version!! <= 0
                }.forEach {
                    notifyInvalidConfig(it.config_code!!, it.type)
                }
                return
            } else {

                // After partial failure the max version stays, so the same versions are asked for
                // next time; save() runs in both cases.
                val success = handleConfigItems(context,response.item_list!!)
                if (success) {
                    dirConfig.setMaxVersion(response.product_max_version)
                } else {
                    dirConfig.checkTimeFile().write(System.currentTimeMillis().toString())
                }
                dirConfig.save()
            }
        } catch (e: Exception) {
            log("checkUpdateRequest failed, reason is $e", "Request")
            iLogic.logError(e.message ?: "", e)
        }
    }

    /** Checks the given config codes on the io scheduler. */
    fun updateConfigs(context: Context, configCodes: List<String?>) {
        Schedulers.execute(UpdateTask(this, configCodes, context))
    }

    /**
     * Runs on the scheduler thread and builds the request from current local versions at run time,
     * not when it was queued.
     */
    private class UpdateTask(
        private val manager: ConfigUpdateManager,
        private val configCodes: List<String?>,
        private val context: Context
    ) : Runnable {
        override fun run() {
            // Null and empty codes are dropped, so the !! cannot throw.
            val targetCodeList = configCodes.filterNot { it.isNullOrEmpty() }.map { it!! }.toList()
            val targets = targetCodeList.map {
                CheckUpdateConfigItem(it, manager.getLocalVersion(it))
            }.toList()
            manager.checkUpdate(context, targets)
        }

    }
}
