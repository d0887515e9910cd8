/*
 * Builds TapManifest results for one config, either as a fixed placeholder chosen by the trace's
 * current step or as one decoded from a "TapManifest" file in the config directory. For steps -8,
 * -3, -2 and -1, query returns a single manifest with no plugins and never reads the disk.
 * Otherwise it decodes the manifest file and fills in each plugin's path from the other files in
 * the same directory. report points the store at the trace's current path and notifies the file
 * listener. setFileListener registers that callback and fires it at once when the state is ready
 * or pending.
 */
package com.heytap.nearx.cloudconfig.storage

import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.ConfigTypes
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.bean.TapManifest
import com.heytap.nearx.cloudconfig.service.ConfigService
import java.io.File
import java.io.IOException

internal class TapManifestStore(private val configTrace: ConfigTrace) :
    ConfigService<TapManifest> {
    /**
     * Captured once; report compares the incoming id against the trace's current id instead.
     */
    private val configId = configTrace.configId
    private var file: File = File(configTrace.configPath)

    private fun notifyFileListener() {
        fileListener?.invoke(configId, file)
    }

    @Throws(IOException::class)
    fun query(queryParams: QueryParams): List<TapManifest> {
        var ret: MutableList<TapManifest> = mutableListOf()
        var manifest: TapManifest
        val fileMaps = mutableMapOf<String, String>()
        val pluginList = mutableListOf<PluginInfo>()
        // Step -3 yields version -2 with code 1, and step -2 yields version -3 with code 2. Steps
        // -8 and -1 keep the trace's version.
        when (configTrace.currentStep) {
            -8 -> ret.add(TapManifest(configId, configTrace.configVersion, emptyList(), null, false, 1))
            -3 -> ret.add(TapManifest(configId, -2, emptyList(), null, false, 1))
            -2 -> ret.add(TapManifest(configId, -3, emptyList(), null, false, 2))
            -1 -> ret.add(TapManifest(configId, configTrace.configVersion, emptyList(), null, false, 1))
        }
        if (ret.isEmpty()) {
            // A missing path, or a plain file instead of a directory, gives one default manifest.
            if (!this.file.exists() || !this.file.isDirectory) {
                ret = mutableListOf(TapManifest())
                return ret
            }
            this.file.listFiles()?.forEach {
                if (it.name == "TapManifest") {
                    if (it.canRead() && it.length() > 0) {
                        // An empty or unreadable manifest file is skipped, which leads to the
                        // default manifest below.
                        ret.add(TapManifest.ADAPTER.decode(it.readBytes()))
                    }
                } else {
                    fileMaps[it.name] = it.absolutePath
                }
            }
            // Without a decoded manifest, a single default manifest again. Each plugin takes the
            // last file whose name contains its name, or no path when none does.
            if (ret.isEmpty()) return mutableListOf(TapManifest())
            ret[0].pluginList.forEachIndexed { i, info ->
                val filteredGroup = fileMaps.filterKeys { key -> key.contains(info.pluginName!!) }
                pluginList.add(info.copy(path = filteredGroup.values.lastOrNull()))
            }
            manifest = ret[0].copy(pluginList = pluginList, isSuccess = true, errorCode = 0)
            ret[0] = manifest
            return ret
        } else {
            return ret
        }
    }

    /**
     * Status and moduleName are ignored; the path always comes from the trace.
     */
    override fun report(configId: String, status: Int, moduleName: String) {
        val path = configTrace.configPath
        val file = File(path)
        if (configTrace.configId != configId || !file.exists())
            return
        this.file = file
        notifyFileListener()
    }

    private var fileListener: ((String, File) -> Unit)? = null
    fun setFileListener(fileListener: (String, File) -> Unit) {
        // Registering the same lambda instance again does nothing and sends no notification.
        if (this.fileListener == fileListener)
            return
        this.fileListener = fileListener
        if (ConfigTypes.isReady(configTrace.state) || ConfigTypes.isPending(configTrace.state)) notifyFileListener()
    }
}
