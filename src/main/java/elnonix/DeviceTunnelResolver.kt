/*
 * Looks up a device's tunnel IP address by running `xcrun devicectl list devices` with JSON output
 * written to a temporary file. `transform` creates that file, calls the runner, and reads the file
 * itself when the runner returns blank text. It then passes the JSON to `parseTunnelAddress` and
 * deletes the file. The parser finds the device whose identifier or hardware UDID matches the
 * requested one, and returns its `tunnelIPAddress` only when `tunnelState` is "connected". The
 * runner, timeout and Json instance are constructor parameters, so the command step can be
 * replaced.
 */
package elnonix

import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Resolve the tunnel address for a device from
// `xcrun devicectl list devices --quiet --json-output <tmp>`.
// Returns null when:
// - device not found in devicectl output
// - tunnel is not currently up (tunnelState != "connected")
// - tunnelIPAddress is absent
// - devicectl failed or returned nothing
class DeviceTunnelResolver(
    private val runner: DevicectlRunner = DefaultCommandRunner,
    private val timeout: Duration = DEFAULT_TIMEOUT,
    private val json: Json = lenientJson,
) : StringTransformer {

    override fun transform(udid: String): String? {
        // The file is deleted in the finally block; deleteOnExit also removes it at JVM exit if
        // that delete fails.
        val tmp = File.createTempFile("devicectl-list-", ".json").apply { deleteOnExit() }
        return try {
            val args = listOf(
                "xcrun", "devicectl", "list", "devices",
                "--quiet", "--json-output", tmp.absolutePath,
            )
            // Any exception from the runner makes `transform` return null, and the finally block
            // still deletes the temp file.
            val stdout = runCatching { runner.run(args, tmp.absolutePath, timeout) }
                .getOrElse { return null }
            // A blank result falls back to the temp file; an unreadable file becomes "", which the
            // parser turns into null.
            val raw = stdout.ifBlank {
                runCatching { tmp.readText() }.getOrNull().orEmpty()
            }
            parseTunnelAddress(raw, udid)
        } finally {
            tmp.delete()
        }
    }

    fun parseTunnelAddress(raw: String, udid: String): String? {
        if (raw.isBlank()) return null
        // Malformed JSON, or a root that is not an object, gives null instead of throwing.
        val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return null
        val devices = root["result"]?.jsonObject?.get("devices")?.jsonArray ?: return null
        // Hyphens are removed and letters lowercased, so "00008-ABCD" matches "00008abcd".
        val targetUdid = normalizeUdid(udid)
        for (element in devices) {
            val obj = element as? JsonObject ?: continue
            val identifier = obj["identifier"]?.jsonPrimitive?.content
            val hardwareUdid = obj["hardwareProperties"]?.jsonObject?.get("udid")?.jsonPrimitive?.content
            val candidateUdids = listOfNotNull(identifier, hardwareUdid)
            if (candidateUdids.none { normalizeUdid(it) == targetUdid }) continue
            // A matching entry without connectionProperties is skipped, and the search goes on to
            // later entries.
            val connectionProps = obj["connectionProperties"]?.jsonObject ?: continue
            val tunnelState = connectionProps["tunnelState"]?.jsonPrimitive?.content
            // The first matching entry whose state is not "connected" ends the search with null,
            // even if later entries also match.
            if (tunnelState != "connected") return null
            return connectionProps["tunnelIPAddress"]?.jsonPrimitive?.content
        }
        return null
    }

    private fun normalizeUdid(value: String): String =
        value.replace("-", "").lowercase(Locale.ROOT)

    fun interface DevicectlRunner {
        fun run(args: List<String>, jsonOutputPath: String, timeout: Duration): String
    }

    private object DefaultCommandRunner : DevicectlRunner {
        override fun run(args: List<String>, jsonOutputPath: String, timeout: Duration): String {
            // Exit status is ignored; the JSON file is read first, and the merged process output
            // is used when that read fails.
            val result = ProcessRunner.runBlocking(args, timeout = timeout, mergeStderr = true)
            // Prefer the JSON output file; fall back to the process output when it can't be read.
            return runCatching { File(jsonOutputPath).readText() }.getOrElse { result.combinedOutput }
        }
    }

    private companion object {
        val DEFAULT_TIMEOUT = 10.seconds
    }
}
