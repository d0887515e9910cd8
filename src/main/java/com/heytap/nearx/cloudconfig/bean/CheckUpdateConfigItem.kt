/*
 * Carries one config code and its local version, and converts them to and from protobuf bytes with
 * a hand-written Wire adapter. encodedSize, encode and decode must all list the same tags. A null
 * field adds nothing to the size and writes nothing.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/**
 * A config to check, with its local version (protobuf: 1 config_code, 2 version).
 */
data class CheckUpdateConfigItem(val config_code: String? = null, val version: Int? = null) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigItem> = object : ProtoAdapter<CheckUpdateConfigItem>(FieldEncoding.LENGTH_DELIMITED, CheckUpdateConfigItem::class) {
            // Example: code "abc" and version 3 give a key byte, a length byte and 3 text bytes,
            // plus a key byte and one byte for 3, so 7 bytes.
            override fun encodedSize(value: CheckUpdateConfigItem) =
                STRING.encodedSizeWithTag(1, value.config_code) + INT32.encodedSizeWithTag(2, value.version)

            override fun encode(writer: ProtoWriter, value: CheckUpdateConfigItem) {
                STRING.encodeWithTag(writer, 1, value.config_code)
                INT32.encodeWithTag(writer, 2, value.version)
            }

            override fun decode(reader: ProtoReader): CheckUpdateConfigItem {
                // Starts from all nulls, so a tag missing from the input leaves its field null; if
                // a tag repeats, the last value wins.
                var item = CheckUpdateConfigItem()
                reader.forEachTag { tag ->
                    item = when (tag) {
                        1 -> item.copy(config_code = STRING.decode(reader))
                        2 -> item.copy(version = INT32.decode(reader))
                        else -> item.also { reader.readUnknownField(tag) }
                    }
                }
                return item
            }

            override fun redact(value: CheckUpdateConfigItem) = value
        }
    }
}
