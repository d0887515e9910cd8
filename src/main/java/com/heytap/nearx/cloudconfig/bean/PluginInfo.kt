/*
 * Names one plugin of a zip config and its path, with a Wire adapter for tags 1 and 2. A null
 * field is sized and written as absent.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/**
 * One plugin of a zip config (protobuf: 1 pluginName, 2 path).
 */
data class PluginInfo(val pluginName: String? = null, val path: String? = null) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PluginInfo> = object : ProtoAdapter<PluginInfo>(FieldEncoding.LENGTH_DELIMITED, PluginInfo::class) {
            // Example: name "a" and path "b/c" take 3 and 5 bytes, so 8 in all.
            override fun encodedSize(value: PluginInfo) =
                STRING.encodedSizeWithTag(1, value.pluginName) + STRING.encodedSizeWithTag(2, value.path)

            override fun encode(writer: ProtoWriter, value: PluginInfo) {
                STRING.encodeWithTag(writer, 1, value.pluginName)
                STRING.encodeWithTag(writer, 2, value.path)
            }

            override fun decode(reader: ProtoReader): PluginInfo {
                // Decodes into locals instead of copies, with the same result: fields absent from
                // the input stay null, and a repeated tag keeps its last value.
                var pluginName: String? = null
                var path: String? = null
                reader.forEachTag { tag ->
                    when (tag) {
                        1 -> pluginName = STRING.decode(reader)
                        2 -> path = STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PluginInfo(pluginName, path)
            }

            override fun redact(value: PluginInfo) = value
        }
    }
}
