/*
 * Holds the manifest of a zip config: its id, version, plugins, extra text, and a success flag
 * with an error code. It is read and written with a Wire adapter. version, isSuccess and errorCode
 * are non-null. They default to 0 and false, and they are written even at those values.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/**
 * The manifest of a zip config (protobuf: 1 configId, 2 version, 3 pluginList, 4 extra,
 * 5 isSuccess, 6 errorCode).
 */
data class TapManifest(
    val configId: String? = null,
    val version: Int = 0,
    val pluginList: List<PluginInfo> = emptyList(),
    val extra: String? = null,
    val isSuccess: Boolean = false,
    val errorCode: Int = 0
) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<TapManifest> = object : ProtoAdapter<TapManifest>(FieldEncoding.LENGTH_DELIMITED, TapManifest::class) {
            // Because those three are never null, a default manifest still encodes to 6 bytes: a
            // key and one value byte each for version 0, isSuccess false and errorCode 0.
            override fun encodedSize(value: TapManifest) =
                STRING.encodedSizeWithTag(1, value.configId) + INT32.encodedSizeWithTag(2, value.version) +
                        PluginInfo.ADAPTER.asRepeated().encodedSizeWithTag(3, value.pluginList) +
                        STRING.encodedSizeWithTag(4, value.extra) + BOOL.encodedSizeWithTag(5, value.isSuccess) +
                        INT32.encodedSizeWithTag(6, value.errorCode)

            override fun encode(writer: ProtoWriter, value: TapManifest) {
                STRING.encodeWithTag(writer, 1, value.configId)
                INT32.encodeWithTag(writer, 2, value.version)
                PluginInfo.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.pluginList)
                STRING.encodeWithTag(writer, 4, value.extra)
                BOOL.encodeWithTag(writer, 5, value.isSuccess)
                INT32.encodeWithTag(writer, 6, value.errorCode)
            }

            override fun decode(reader: ProtoReader): TapManifest {
                // Fields missing from the input keep their defaults, so a manifest without tag 5
                // reads as not successful and one without tag 6 as error 0.
                var manifest = TapManifest()
                reader.forEachTag { tag ->
                    manifest = when (tag) {
                        1 -> manifest.copy(configId = STRING.decode(reader))
                        2 -> manifest.copy(version = INT32.decode(reader))
                        // Each tag-3 field is one plugin, appended in the order it arrives.
                        3 -> manifest.copy(pluginList = manifest.pluginList + PluginInfo.ADAPTER.decode(reader))
                        4 -> manifest.copy(extra = STRING.decode(reader))
                        5 -> manifest.copy(isSuccess = BOOL.decode(reader))
                        6 -> manifest.copy(errorCode = INT32.decode(reader))
                        else -> manifest.also { reader.readUnknownField(tag) }
                    }
                }
                return manifest
            }

            override fun redact(value: TapManifest) = value
        }
    }
}
