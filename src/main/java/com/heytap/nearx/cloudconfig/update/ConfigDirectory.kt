package com.heytap.nearx.cloudconfig.update

import java.io.File

/**
 * Where a product's configs live on the device, with their versions and the product's max version.
 */
interface ConfigDirectory {
    /** The file that keeps the time of the last check. */
    fun checkTimeFile(): TextFile

    /** The installed version of a config, 0 when there is none. */
    fun getVersion(configCode: String): Int

    fun delete(configCode: String, type: Int, file: File)

    /** The product's max version, as the last complete update gave it. */
    fun localVersion(): Int

    fun setMaxVersion(version: Int)

    /** Keeps the max version for the next start. */
    fun save()

    /** Where a version of a config is installed. */
    fun file(configCode: String, version: Int, type: Int): File

    fun interface TextFile {
        fun write(text: String)
    }
}
