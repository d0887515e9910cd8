/*
 * Fetches one config item over the given HttpClient and keeps the body only if its MD5 hex matches
 * the item's. The body is written next to the install path with a .tmp suffix, and the Result
 * carries that file so that FileConfigTask or ZipConfigTask can move or unpack it.
 */
package com.heytap.nearx.cloudconfig.update.task

import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.update.ConfigDirectory
import com.heytap.nearx.cloudconfig.update.DownloadStatus
import com.heytap.nearx.net.HttpClient
import com.heytap.nearx.net.HttpRequest
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Downloads a config item's file to a temporary file and checks it against the item's MD5. A
 * failure is recorded in the download status. No caller sets a signature key, so none is checked.
 */
class NetSourceDownCloudTask(
    private val dirConfig: ConfigDirectory,
    private val httpClient: HttpClient,
    private val downloadStatus: DownloadStatus,
    private val configItem: UpdateConfigItem,
    signatureKey: String
) {
    data class NetConfigItem(val name: String, val type: Int, val version: Int)

    class Result(private val item: NetConfigItem, private val file: File?) {
        fun isSuccess() = file != null

        fun netConfigItem() = item

        fun tempFile() = file
    }

    fun process(): Result {
        // The code must be set, and a missing type or version becomes 0.
        val item = NetConfigItem(configItem.config_code!!, configItem.type ?: 0, configItem.version ?: 0)
        // The connect and read timeouts are 10 s each, and -1 means no write timeout.
        val request = HttpRequest.HttpRequestBuilder().url(configItem.url.orEmpty()).timeout(10000, 10000, -1).build()
        val response = httpClient.execute(request)
        val body = response.body()
        // A non-2xx status or an empty body is recorded in the status, and the Result carries no
        // file, so its isSuccess is false.
        if (!response.isSuccessful || body == null) {
            downloadStatus.recordError(IOException("download of ${item.name} failed with code ${response.code()}"))
            return Result(item, null)
        }
        // Lowercase two-digit hex for each byte, so bytes 0x0A and 0xFF give "0aff"; the
        // comparison ignores case.
        val md5 = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
        if (!md5.equals(configItem.md5, ignoreCase = true)) {
            downloadStatus.recordError(IllegalStateException("MD5 of ${item.name} is $md5, not ${configItem.md5}"))
            return Result(item, null)
        }
        val temp = File(dirConfig.file(item.name, item.version, item.type).path + ".tmp")
        temp.parentFile?.mkdirs()
        temp.writeBytes(body)
        return Result(item, temp)
    }
}
