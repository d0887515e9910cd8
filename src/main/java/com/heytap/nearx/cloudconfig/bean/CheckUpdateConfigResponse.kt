/*
 * Holds the server's answer to an update check: an error code, the configs to update and a
 * product-wide max version, read and written through a Wire adapter. A null item list and an empty
 * one encode the same way, as no tag-2 fields at all.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/**
 * The check's answer (protobuf: 1 error_code, 2 item_list, 3 product_max_version).
 */
data class CheckUpdateConfigResponse(
    val error_code: Int? = null,
    val item_list: List<UpdateConfigItem>? = null,
    val product_max_version: Int? = null
) {
    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigResponse> = object : ProtoAdapter<CheckUpdateConfigResponse>(FieldEncoding.LENGTH_DELIMITED, CheckUpdateConfigResponse::class) {
            override fun encodedSize(value: CheckUpdateConfigResponse) =
                INT32.encodedSizeWithTag(1, value.error_code) +
                        UpdateConfigItem.ADAPTER.asRepeated().encodedSizeWithTag(2, value.item_list.orEmpty()) +
                        INT32.encodedSizeWithTag(3, value.product_max_version)

            override fun encode(writer: ProtoWriter, value: CheckUpdateConfigResponse) {
                INT32.encodeWithTag(writer, 1, value.error_code)
                UpdateConfigItem.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.item_list.orEmpty())
                INT32.encodeWithTag(writer, 3, value.product_max_version)
            }

            override fun decode(reader: ProtoReader): CheckUpdateConfigResponse {
                // item_list stays null unless at least one tag-2 field arrives, so decoding never
                // gives an empty list; each tag-2 field appends one item.
                var response = CheckUpdateConfigResponse()
                reader.forEachTag { tag ->
                    response = when (tag) {
                        1 -> response.copy(error_code = INT32.decode(reader))
                        2 -> response.copy(item_list = response.item_list.orEmpty() + UpdateConfigItem.ADAPTER.decode(reader))
                        3 -> response.copy(product_max_version = INT32.decode(reader))
                        else -> response.also { reader.readUnknownField(tag) }
                    }
                }
                return response
            }

            override fun redact(value: CheckUpdateConfigResponse) = value
        }
    }
}
