/*
 * Turns stored CoreEntity rows into the caller's requested type, and rewrites query maps so they
 * are keyed by column instead of by field. convert reads data1 directly for String and primitive
 * targets. Any other target goes through fromEntity, which builds the class by reflection and
 * fills its DataColumn-annotated fields from data1 to data20. convertParams works the other way
 * for queries: each field name is replaced by its column index, so a store keyed by column can
 * match it. The companion factory makes one converter per requested type.
 */
package com.heytap.nearx.cloudconfig.storage

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.annotation.DataColumn
import com.heytap.nearx.cloudconfig.service.EntityConverter
import com.heytap.nearx.cloudconfig.api.QueryConverter
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.lang.reflect.Type

class CoreEntityConverter<out T>(
    private val type: Type,
    private val annotations:Array<Annotation>,
    private val cloudConfig: CloudConfig
) : EntityConverter<CoreEntity, T>,QueryConverter<Any,Any>  {

    companion object {
        @Suppress("UNCHECKED_CAST")
        val converterFactory: EntityConverter.ConverterFactory = object : EntityConverter.ConverterFactory(){
            // Hands back a new converter bound to the given type; nothing is cached between calls.
            override fun <T:Any> create(type: Type, annotations:Array<Annotation>, cloudConfig: CloudConfig): EntityConverter<CoreEntity, T> {
                return CoreEntityConverter<T>(type,
                    annotations ,cloudConfig)
            }
        }

        /**
         * Returns null for a number that does not parse, or for any field type not listed, such as
         * a boxed Integer; fromEntity then leaves that field at its constructed default. Boolean
         * never yields null, because parseBoolean gives false for null or any text other than
         * "true" in any case.
         */
        private fun parseValue(value:String?, type: Type): Any?{
            return when (type) {
                String::class.java -> value
                Short::class.javaPrimitiveType -> value?.toShortOrNull()
                Int::class.javaPrimitiveType -> value?.toIntOrNull()
                Long::class.javaPrimitiveType -> value?.toLongOrNull()
                Float::class.javaPrimitiveType -> value?.toFloatOrNull()
                Double::class.javaPrimitiveType -> value?.toDoubleOrNull()
                Boolean::class.javaPrimitiveType -> java.lang.Boolean.parseBoolean(value)
                else -> null
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun convert(value: CoreEntity): T {
        // For a primitive target, a data1 that does not parse becomes null cast to T;
        // queryEntities applies !! to the result, so that row makes the query throw.
        return when (type) {
            String::class.java -> value.data1 as T
            Short::class.javaPrimitiveType -> value.data1?.toShortOrNull() as T
            Int::class.javaPrimitiveType -> value.data1?.toIntOrNull() as T
            Long::class.javaPrimitiveType -> value.data1?.toLongOrNull() as T
            Float::class.javaPrimitiveType -> value.data1?.toFloatOrNull() as T
            Double::class.javaPrimitiveType -> value.data1?.toDoubleOrNull() as T
            Boolean::class.javaPrimitiveType -> java.lang.Boolean.parseBoolean(value.data1) as T
            else -> {
                this.fromEntity(value)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun fromEntity(value: CoreEntity): T {
        try {
            // The cast needs a plain Class, and newInstance needs an accessible no-arg
            // constructor; a parameterized type or a missing constructor ends in the catch below.
            val entityClass = type as Class<*>
            val entity = entityClass.newInstance()
            if (entity != null) {
                entityClass.declaredFields.forEach { field ->
                    val column = field.getAnnotation(DataColumn::class.java)
                    column?.let {
                        // Index 1 to 20 selects data1 to data20; any other index leaves the field
                        // untouched.
                        val coreValue = when (it.index) {
                            1 -> parseValue(value.data1, field.type)
                            2 -> parseValue(value.data2, field.type)
                            3 -> parseValue(value.data3, field.type)
                            4 -> parseValue(value.data4, field.type)
                            5 -> parseValue(value.data5, field.type)
                            6 -> parseValue(value.data6, field.type)
                            7 -> parseValue(value.data7, field.type)
                            8 -> parseValue(value.data8, field.type)
                            9 -> parseValue(value.data9, field.type)
                            10 -> parseValue(value.data10, field.type)
                            11 -> parseValue(value.data11, field.type)
                            12 -> parseValue(value.data12, field.type)
                            13 -> parseValue(value.data13, field.type)
                            14 -> parseValue(value.data14, field.type)
                            15 -> parseValue(value.data15, field.type)
                            16 -> parseValue(value.data16, field.type)
                            17 -> parseValue(value.data17, field.type)
                            18 -> parseValue(value.data18, field.type)
                            19 -> parseValue(value.data19, field.type)
                            20 -> parseValue(value.data20, field.type)
                            else -> null
                        }
                        // Skipping nulls keeps field initializers, so an unparsable "abc" in an
                        // Int column leaves the field's initial value in place.
                        if (coreValue != null) {
                            field.isAccessible = true
                            field.set(entity, coreValue)
                        }
                    }
                }
            }

            return entity as T
        } catch (e: Exception) {
            e.printStackTrace()
            // Every reflection failure reaches callers as an IllegalArgumentException wrapping the
            // cause.
            throw IllegalArgumentException(e)
        }
    }

    private fun convertParams(value: Map<String, String>): Map<String, String> {
        try {
            val clazz = type as Class<*>
            // Object is not assignable from primitive classes, so primitive and String types keep
            // the map unchanged; every other class is remapped.
            val isBaseType =
                Any::class.java.isAssignableFrom(clazz) && (clazz != kotlin.String::class.java)
            return if (isBaseType) {
                LinkedHashMap<String, String>().apply {
                    // Example: field name annotated with index 3 and the input {name=x, other=y}
                    // give {3=x}. Keys with no matching field, or with a field lacking DataColumn,
                    // are dropped.
                    clazz.declaredFields.filter { value.containsKey(it.name) }.forEach { field ->
                        field.getAnnotation(DataColumn::class.java)?.let { column ->
                            put(column.index.toString(), value[field.name].toString())
                        }
                    }
                }
            } else {
                value
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw IllegalArgumentException(e)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun convertQuery(value: Any?): Map<String, String>?{
        // The value must be a Map<String, String>; queryEntities passes its queries and headers
        // maps here.
        return convertParams(value as Map<String,String>)
    }
}
