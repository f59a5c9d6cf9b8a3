package elnonix

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

// Flat field extraction from a JSON object ({"found":true,"bounds":[l,t,r,b]}) with
// kotlinx.serialization.json.
internal object JsonFieldReader {

    // null if the payload isn't a coherent JSON object.
    fun parseJsonObject(payload: String): JsonObject? = try {
        // Malformed text throws a SerializationException, which is an IllegalArgumentException. An
        // array or primitive at the top level gives null.
        Json.parseToJsonElement(payload) as? JsonObject
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Only bare true/false counts. A quoted "true" gives null.
     */
    fun getBoolean(obj: JsonObject, key: String): Boolean? =
        (obj[key] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull

    // Null if the field is present but not a string (symmetric with getInt/getDouble).
    fun getString(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * 3.5, an out-of-range number and "5" all give null.
     */
    fun getInt(obj: JsonObject, key: String): Int? =
        (obj[key] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull

    fun getDouble(obj: JsonObject, key: String): Double? =
        (obj[key] as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull

    /**
     * A missing or non-array field gives an empty list. Non-string and empty entries are dropped.
     */
    fun getStringList(obj: JsonObject, key: String): List<String> =
        (obj[key] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            .filter { it.isNotEmpty() }
}
