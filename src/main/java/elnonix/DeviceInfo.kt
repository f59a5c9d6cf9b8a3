package elnonix

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** A simulator as `simctl list devices` shows it; [state] is simctl's, e.g. `Booted` or `Shutdown`. */
data class DeviceInfo(
    val udid: String,
    val name: String,
    val state: String,
) {
    /** True when the simulator is booted. */
    val isBooted: Boolean
        get() = state.equals("Booted", ignoreCase = true)
}

/**
 * Parses the output of `xcrun simctl list devices --json`: `{"devices": {"<runtime>": [{"udid", "name",
 * "state", …}, …]}}`.
 */
object DeviceListParser {
    /**
     * The simulators of every runtime, in the order listed; entries without a udid, name or state are
     * skipped. Null when [output] is not JSON or has no `devices` object.
     */
    fun parse(output: String): List<DeviceInfo>? {
        val root = runCatching { lenientJson.parseToJsonElement(output) }.getOrNull() as? JsonObject ?: return null
        val runtimes = root["devices"] as? JsonObject ?: return null
        return runtimes.values.flatMap { devices ->
            (devices as? JsonArray).orEmpty().mapNotNull { device ->
                val fields = device as? JsonObject ?: return@mapNotNull null
                fun text(key: String): String? = (fields[key] as? JsonPrimitive)?.contentOrNull
                val udid = text("udid") ?: return@mapNotNull null
                val name = text("name") ?: return@mapNotNull null
                val state = text("state") ?: return@mapNotNull null
                DeviceInfo(udid, name, state)
            }
        }
    }
}
