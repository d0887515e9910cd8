/*
 * Describes one config in an update answer: its code, type, version, download URL and file MD5. A
 * Wire adapter writes them as tags 1 to 5 in order and sizes exactly what it writes. Every field
 * is nullable, and a null field is left out of both the size and the bytes.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/**
 * A config in the check's answer: its code, type, version, and where to download it with the MD5
 * of the file (protobuf: 1 config_code, 2 type, 3 version, 4 url, 5 md5).
 */
data class UpdateConfigItem(
    val config_code: String? = null,
    val type: Int? = null,
    val version: Int? = null,
    val url: String? = null,
    val md5: String? = null
) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<UpdateConfigItem> = object : ProtoAdapter<UpdateConfigItem>(FieldEncoding.LENGTH_DELIMITED, UpdateConfigItem::class) {
            // Example: code "ab", type 1, version 5 and no url or md5 give 4 + 2 + 2 = 8 bytes.
            override fun encodedSize(value: UpdateConfigItem) =
                STRING.encodedSizeWithTag(1, value.config_code) + INT32.encodedSizeWithTag(2, value.type) +
                        INT32.encodedSizeWithTag(3, value.version) + STRING.encodedSizeWithTag(4, value.url) +
                        STRING.encodedSizeWithTag(5, value.md5)

            override fun encode(writer: ProtoWriter, value: UpdateConfigItem) {
                STRING.encodeWithTag(writer, 1, value.config_code)
                INT32.encodeWithTag(writer, 2, value.type)
                INT32.encodeWithTag(writer, 3, value.version)
                STRING.encodeWithTag(writer, 4, value.url)
                STRING.encodeWithTag(writer, 5, value.md5)
            }

            override fun decode(reader: ProtoReader): UpdateConfigItem {
                // Starts from all nulls: a field the server omits stays null, unknown tags are
                // skipped, and a repeated tag keeps its last value.
                var item = UpdateConfigItem()
                reader.forEachTag { tag ->
                    item = when (tag) {
                        1 -> item.copy(config_code = STRING.decode(reader))
                        2 -> item.copy(type = INT32.decode(reader))
                        3 -> item.copy(version = INT32.decode(reader))
                        4 -> item.copy(url = STRING.decode(reader))
                        5 -> item.copy(md5 = STRING.decode(reader))
                        else -> item.also { reader.readUnknownField(tag) }
                    }
                }
                return item
            }

            override fun redact(value: UpdateConfigItem) = value
        }
    }
}
