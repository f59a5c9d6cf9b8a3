/*
 * Builds JSON text by hand for selector requests and flat strings, lists and maps, and turns
 * find-response payloads back into FindResponse values. On the writing side every string goes
 * through toJsonString, and toJsonArray, toJsonObject and toJsonSelector put those pieces
 * together. On the reading side parseResult uses JsonFieldReader to parse the payload and requires
 * a boolean "found". It builds the status part with parseStatus, then adds element fields only
 * when "bounds" holds four numbers. The object keeps no state, so its methods can be called in any
 * order.
 */
package elnonix

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

internal object ElementJsonCodec {

    // Hand-written JSON output for small flat records
    fun toJsonArray(list: List<String>): String =
        list.joinToString(prefix = "[", postfix = "]") { toJsonString(it) }

    /**
     * Whole finite values print without a fraction, so 3.0 gives "3" and 2.5 stays "2.5". Infinity
     * skips the integer branch and prints through toString.
     */
    fun toJsonNumber(d: Double): String =
        if (d == kotlin.math.floor(d) && !d.isInfinite()) d.toLong().toString() else d.toString()

    fun toJsonString(s: String): String = buildString {
        append('"')
        for (c in s) {
            when (c) {
                '\\' -> append("\\\\")
                '"'  -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
            }
        }
        append('"')
    }

    fun toJsonObject(map: Map<String, String>): String = buildString {
        append('{')
        var first = true
        for ((k, v) in map) {
            // The first flag puts commas only between pairs, so an empty map gives "{}". Pairs
            // come out in the map's iteration order.
            if (!first) append(',')
            first = false
            append(toJsonString(k))
            append(':')
            append(toJsonString(v))
        }
        append('}')
    }

    // All the selector criteria travel as a JSON object; non-null fields only, appIds always.
    fun toJsonSelector(
        request: IosWdaSelectorRequest, appIds: List<String>,
        timeoutMs: Long? = null, gone: Boolean = false,
    ): String = buildString {
        append("{")
        // appIds is always written first, which lets every optional field below start with its own
        // comma. An empty list gives "[]".
        append("\"appIds\":").append(toJsonArray(appIds))
        request.text?.let { append(",\"text\":").append(toJsonString(it)) }
        request.containsText?.let { append(",\"containsText\":").append(toJsonString(it)) }
        request.textRegex?.let { append(",\"textRegex\":").append(toJsonString(it)) }
        request.id?.let { append(",\"id\":").append(toJsonString(it)) }
        request.testTag?.let { append(",\"testTag\":").append(toJsonString(it)) }
        request.label?.let { append(",\"label\":").append(toJsonString(it)) }
        request.className?.let { append(",\"className\":").append(toJsonString(it)) }
        // Booleans and numbers are appended raw, without quotes.
        request.enabled?.let { append(",\"enabled\":").append(it) }
        request.clickable?.let { append(",\"clickable\":").append(it) }
        // Negative indexes are sent as 0, so -2 becomes 0.
        request.index?.let { append(",\"index\":").append(it.coerceAtLeast(0)) }
        // sdkResolved and gone are written only when true; a false value leaves the key out.
        if (request.sdkResolved) append(",\"sdkResolved\":true")
        timeoutMs?.let { append(",\"timeoutMs\":").append(it) }
        if (gone) append(",\"gone\":true")
        append("}")
    }

    // Find response payload → FindResponse.
    // Null if the payload isn't a JSON object or has no boolean "found" field.
    fun parseResult(payload: String): FindResponse? {
        val root = JsonFieldReader.parseJsonObject(payload) ?: return null
        val found = JsonFieldReader.getBoolean(root, "found") ?: return null
        val base = parseStatus(root)
        // When "found" is false, only the status fields are returned.
        if (!found) return base
        // mapNotNull drops non-numeric entries, so [1,"x",3,4] shrinks to three items. That fails
        // the size check, and the not-found status is returned even though "found" was true.
        val bounds = (root["bounds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
        if (bounds == null || bounds.size != 4) return base
        // fallback, timedOut and webLoading are forced to false here. Missing element fields fall
        // back to defaults: enabled true, the others false, empty strings, and an elementType of
        // 0, which is read from "className".
        return base.copy(
            found = true, fallback = false, timedOut = false,
            left = bounds[0], top = bounds[1], right = bounds[2], bottom = bounds[3],
            text = JsonFieldReader.getString(root, "text") ?: "",
            identifier = JsonFieldReader.getString(root, "identifier") ?: "",
            elementType = JsonFieldReader.getInt(root, "className") ?: 0,
            enabled = JsonFieldReader.getBoolean(root, "enabled") ?: true,
            selected = JsonFieldReader.getBoolean(root, "selected") ?: false,
            focused = JsonFieldReader.getBoolean(root, "focused") ?: false,
            keyboardTop = JsonFieldReader.getDouble(root, "keyboardTop"),
            underKeyboard = JsonFieldReader.getBoolean(root, "underKeyboard") ?: false,
            webLoading = false,
        )
    }

    // Status part of the response: fallback/timedOut flags, the truncatedReason when
    // truncated (else null), foreignContent and webLoading.
    private fun parseStatus(obj: JsonObject): FindResponse {
        // Only a boolean true marks the result as truncated. A truncated payload without a string
        // reason gets "no reason given".
        val truncated = JsonFieldReader.getBoolean(obj, "truncated") == true
        return FindResponse(
            found = false,
            fallback = JsonFieldReader.getBoolean(obj, "fallback") == true,
            timedOut = JsonFieldReader.getBoolean(obj, "timedOut") == true,
            truncatedReason = if (truncated) (JsonFieldReader.getString(obj, "truncatedReason") ?: "no reason given") else null,
            foreignContent = JsonFieldReader.getStringList(obj, "foreignContent"),
            webLoading = JsonFieldReader.getBoolean(obj, "webLoading") == true,
        )
    }

    // The foreignContent list of a payload; skips parsing when the key is absent.
    fun parseForeignContent(payload: String): List<String> {
        // The substring test avoids a full parse when the key cannot be present. A match inside
        // some value still parses, and that path gives an empty list when the field is absent or
        // the JSON is invalid.
        if (!payload.contains("\"foreignContent\"")) return emptyList()
        val root = JsonFieldReader.parseJsonObject(payload)
        return root?.let { JsonFieldReader.getStringList(it, "foreignContent") } ?: emptyList()
    }

}
