/*
 * Describes the device and app that an update check is made for, as eleven optional text or 32-bit
 * number fields. A Wire adapter writes them as tags 1 to 11 in declaration order. encodedSize,
 * encode and decode each list all eleven tags. A field added to one must be added to the other
 * two, or the length written before this message inside a request stops matching its bytes. Null
 * fields add nothing.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/**
 * The device and app the check is made for (protobuf: fields 1 to 11 in the order below).
 */
data class SystemCondition(
    val model: String? = null,
    val android_version: String? = null,
    val region: Int? = null,
    val carrier: String? = null,
    val imei: String? = null,
    val language: String? = null,
    val sdk_version: Int? = null,
    val timezone: String? = null,
    val brand: String? = null,
    val app_version: String? = null,
    val version_code: Int? = null
) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SystemCondition> = object : ProtoAdapter<SystemCondition>(FieldEncoding.LENGTH_DELIMITED, SystemCondition::class) {
            // Example: with only model "X" and sdk_version 30 set, the model takes 3 bytes and 30
            // takes 2, so 5 bytes.
            override fun encodedSize(value: SystemCondition) =
                STRING.encodedSizeWithTag(1, value.model) + STRING.encodedSizeWithTag(2, value.android_version) +
                        INT32.encodedSizeWithTag(3, value.region) + STRING.encodedSizeWithTag(4, value.carrier) +
                        STRING.encodedSizeWithTag(5, value.imei) + STRING.encodedSizeWithTag(6, value.language) +
                        INT32.encodedSizeWithTag(7, value.sdk_version) + STRING.encodedSizeWithTag(8, value.timezone) +
                        STRING.encodedSizeWithTag(9, value.brand) + STRING.encodedSizeWithTag(10, value.app_version) +
                        INT32.encodedSizeWithTag(11, value.version_code)

            override fun encode(writer: ProtoWriter, value: SystemCondition) {
                STRING.encodeWithTag(writer, 1, value.model)
                STRING.encodeWithTag(writer, 2, value.android_version)
                // region, sdk_version and version_code are INT32. A value from 0 to 127 takes one
                // byte after the key, and a negative one takes ten.
                INT32.encodeWithTag(writer, 3, value.region)
                STRING.encodeWithTag(writer, 4, value.carrier)
                STRING.encodeWithTag(writer, 5, value.imei)
                STRING.encodeWithTag(writer, 6, value.language)
                INT32.encodeWithTag(writer, 7, value.sdk_version)
                STRING.encodeWithTag(writer, 8, value.timezone)
                STRING.encodeWithTag(writer, 9, value.brand)
                STRING.encodeWithTag(writer, 10, value.app_version)
                INT32.encodeWithTag(writer, 11, value.version_code)
            }

            override fun decode(reader: ProtoReader): SystemCondition {
                // Fields absent from the input stay null, unknown tags are skipped, and a repeated
                // tag keeps its last value.
                var c = SystemCondition()
                reader.forEachTag { tag ->
                    c = when (tag) {
                        1 -> c.copy(model = STRING.decode(reader))
                        2 -> c.copy(android_version = STRING.decode(reader))
                        3 -> c.copy(region = INT32.decode(reader))
                        4 -> c.copy(carrier = STRING.decode(reader))
                        5 -> c.copy(imei = STRING.decode(reader))
                        6 -> c.copy(language = STRING.decode(reader))
                        7 -> c.copy(sdk_version = INT32.decode(reader))
                        8 -> c.copy(timezone = STRING.decode(reader))
                        9 -> c.copy(brand = STRING.decode(reader))
                        10 -> c.copy(app_version = STRING.decode(reader))
                        11 -> c.copy(version_code = INT32.decode(reader))
                        else -> c.also { reader.readUnknownField(tag) }
                    }
                }
                return c
            }

            // Returns the value unchanged, so a redacted copy still carries every field, imei
            // included.
            override fun redact(value: SystemCondition) = value
        }
    }
}
