package elnonix

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON request/response codec for runner scenario calls. Best-effort: a malformed response yields no
 * values, never an exception.
 */
internal object RequestJson {
    /**
     * Builds the wire body `{"appIds":[…],"name":"…","args":{…},"timeoutMs":N}` for a scenario.
     */
    fun buildRequestBody(action: String, args: Map<String, String>, timeoutMs: Long, appIds: List<String>): String =
        """{"appIds":${ElementJsonCodec.toJsonArray(appIds)},"name":${ElementJsonCodec.toJsonString(action)},"args":${ElementJsonCodec.toJsonObject(args)},"timeoutMs":$timeoutMs}"""

    /**
     * Reads a runner response's `{"values":{…}}` object, taking each primitive's content and each other
     * value's JSON text.
     */
    fun parseValues(text: String): Map<String, String> {
        // A malformed body or a top-level array gives an empty map.
        val obj = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return emptyMap()
        val values = obj["values"] as? JsonObject ?: return emptyMap()
        // Primitives lose their quotes, so "5" and 5 both become 5 and JSON null becomes null; an
        // array stays JSON text, such as [1,2].
        return values.mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: v.toString() }
    }
}
