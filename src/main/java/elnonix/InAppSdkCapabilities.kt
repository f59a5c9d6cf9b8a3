package elnonix

import ge.devtool.app.model.wireJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Uygulama içindeki Dev Scenario SDK'sının bildirdiği yetenekler.
 */
data class InAppSdkCapabilities(
    /** SDK'nın desteklediğini bildirdiği hareket adları. */
    private val gestures: Set<String>,
    /** SDK'nın kendi uygulaması dışındaki içeriği de bildirip bildirmediği. */
    val reportsForeignContent: Boolean,
) {
    /** [gesture] SDK'nın bildirdiği hareketler arasında mı. */
    fun supports(gesture: String): Boolean = gesture in gestures

    companion object {
        /**
         * Okunamayan ya da nesne olmayan gövde bir çökmeye değil, hiçbir
         * yeteneği olmayan [EMPTY] sonuca dönüşür; metin olmayan hareket
         * öğeleri atlanır.
         */
        fun parse(json: String): InAppSdkCapabilities {
            // The as? cast sits inside runCatching, so a top-level array or literal gives EMPTY,
            // the same as malformed JSON.
            val root = runCatching { wireJson.parseToJsonElement(json) as? JsonObject }
                .getOrNull() ?: return EMPTY
            val gestures = (root["gestures"] as? JsonArray)
                .orEmpty()
                .mapNotNull { tag -> (tag as? JsonPrimitive)?.takeIf { it.isString }?.content }
                .toSet()
            val foreign = root["foreignContent"] as? JsonPrimitive
            // A missing key, JSON null or non-boolean content such as 1 leaves this false.
            val reportsForeignContent = foreign?.booleanOrNull == true
            return InAppSdkCapabilities(gestures, reportsForeignContent)
        }

        /** Hiçbir yeteneği olmayan SDK. */
        val EMPTY = InAppSdkCapabilities(gestures = emptySet(), reportsForeignContent = false)
    }
}
