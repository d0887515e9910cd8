package com.heytap.nearx.cloudconfig.service

import android.content.Context
import com.heytap.nearx.cloudconfig.update.ConfigDirectory
import java.io.File

/**
 * A product's configs on the device. Each version is installed as <product>_<code>_<version>:
 * databases (type 1) in the app's databases folder, files (2) and unpacked zips (3) under the
 * product's folder. The installed version is read from those names.
 */
class ConfigPathUtil(private val context: Context, private val productId: String) : ConfigDirectory {
    private val root = File(context.filesDir, "cloud_config_$productId")
    private val maxVersionFile = File(root, "max_version")
    private var maxVersion = if (maxVersionFile.exists()) maxVersionFile.readText().toIntOrNull() ?: 0 else 0

    companion object {
        fun configPath(dir: ConfigDirectory, configCode: String, version: Int, type: Int): String =
            dir.file(configCode, version, type).path
    }

    override fun file(configCode: String, version: Int, type: Int) = File(folder(type), "${productId}_${configCode}_$version")

    private fun folder(type: Int): File = when (type) {
        1 -> context.getDatabasePath(productId).parentFile!!
        2 -> File(root, "files")
        3 -> File(root, "zip")
        else -> root
    }

    override fun checkTimeFile() = ConfigDirectory.TextFile {
        root.mkdirs()
        File(root, "check_time").writeText(it)
    }

    override fun getVersion(configCode: String) = installed(configCode).first

    /** The installed version of a config and the type whose folder holds it, or 0 and -1. */
    fun installed(configCode: String): Pair<Int, Int> {
        val prefix = "${productId}_${configCode}_"
        return (1..3).flatMap { type -> folder(type).list().orEmpty().map { it to type } }
            .mapNotNull { (name, type) -> if (name.startsWith(prefix)) name.removePrefix(prefix).toIntOrNull()?.to(type) else null }
            .maxByOrNull { it.first } ?: (0 to -1)
    }

    override fun delete(configCode: String, type: Int, file: File) {
        if (type == 1) context.deleteDatabase(file.name) else file.deleteRecursively()
    }

    override fun localVersion() = maxVersion

    override fun setMaxVersion(version: Int) {
        maxVersion = version
    }

    override fun save() {
        root.mkdirs()
        maxVersionFile.writeText(maxVersion.toString())
    }
}
