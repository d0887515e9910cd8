/*
 * Holds one update check request: the configs with their local versions, the product id, the
 * device condition and string parameters. Its Wire adapter nests the item and SystemCondition
 * adapters. encodedSize must sum exactly the fields that encode writes, because a nested message
 * is written behind its length.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter

/**
 * The update check (protobuf: 1 item_list, 2 product_id, 3 system_condition, 4 custom_params).
 */
data class CheckUpdateConfigRequest(
    val item_list: List<CheckUpdateConfigItem> = emptyList(),
    val product_id: String? = null,
    val system_condition: SystemCondition? = null,
    val custom_params: Map<String, String> = emptyMap()
) {
    companion object {
        /**
         * Each map entry is written as its own tag-4 message holding one key and one value.
         */
        private val PARAMS = ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, ProtoAdapter.STRING)

        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigRequest> = object : ProtoAdapter<CheckUpdateConfigRequest>(FieldEncoding.LENGTH_DELIMITED, CheckUpdateConfigRequest::class) {
            override fun encodedSize(value: CheckUpdateConfigRequest) =
                CheckUpdateConfigItem.ADAPTER.asRepeated().encodedSizeWithTag(1, value.item_list) +
                        STRING.encodedSizeWithTag(2, value.product_id) +
                        SystemCondition.ADAPTER.encodedSizeWithTag(3, value.system_condition) +
                        PARAMS.encodedSizeWithTag(4, value.custom_params)

            override fun encode(writer: ProtoWriter, value: CheckUpdateConfigRequest) {
                // Each item is a separate tag-1 field, so an empty list writes nothing.
                CheckUpdateConfigItem.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.item_list)
                STRING.encodeWithTag(writer, 2, value.product_id)
                SystemCondition.ADAPTER.encodeWithTag(writer, 3, value.system_condition)
                PARAMS.encodeWithTag(writer, 4, value.custom_params)
            }

            override fun decode(reader: ProtoReader): CheckUpdateConfigRequest {
                var request = CheckUpdateConfigRequest()
                reader.forEachTag { tag ->
                    request = when (tag) {
                        // Each tag-1 field decodes to one item, appended in the order it arrives.
                        1 -> request.copy(item_list = request.item_list + CheckUpdateConfigItem.ADAPTER.decode(reader))
                        2 -> request.copy(product_id = STRING.decode(reader))
                        3 -> request.copy(system_condition = SystemCondition.ADAPTER.decode(reader))
                        // Each tag-4 field decodes to a one-entry map that is merged in; with a
                        // duplicate key, the later entry replaces the earlier one.
                        4 -> request.copy(custom_params = request.custom_params + PARAMS.decode(reader))
                        else -> request.also { reader.readUnknownField(tag) }
                    }
                }
                return request
            }

            override fun redact(value: CheckUpdateConfigRequest) = value
        }
    }
}
