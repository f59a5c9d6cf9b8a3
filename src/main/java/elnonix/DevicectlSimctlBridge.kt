/*
 * Translates simctl-style argument lists (verb, UDID, then verb arguments) into `xcrun devicectl`
 * command lines for a physical device and runs them through a replaceable ProcessExecutor. The
 * three public execute overloads all lead into runSimctlArgs. It strips the terminate flag, splits
 * the list into verb, UDID and the rest, then picks a branch per verb. Each branch builds a full
 * argv and hands it to the private execute, which turns timeouts and failed exits into exceptions
 * and returns stdout. Install, uninstall, launch and terminate drop the device's ResultCache
 * entry, so terminate's pid lookup parses a fresh process listing after the device changes state.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import ge.devtool.app.util.ProcessOutput
import ge.devtool.app.util.ProcessRunner
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * [CommandRunner] for a physical iOS device, taking the same simctl-style argv the scenario steps
 * issue but running it through `xcrun devicectl`.
 *
 * devicectl takes the device as `--device <UDID>` and prints JSON when asked with `--json-output -`.
 * Commands without a device counterpart fail fast with
 * [ge.devtool.app.e2e.engine.E2eUnsupportedCommandException].
 */
class DevicectlSimctlBridge(
    private val runner: ProcessExecutor = DefaultProcessRunner,
    private val json: Json = lenientJson,
) : CommandRunner {

    /**
     * The constructor takes this interface so how an argv is run can be swapped; the private
     * execute reads isSuccess, combinedOutput, exitCode and stdout from the returned
     * ProcessOutput.
     */
    interface ProcessExecutor {
        fun run(args: List<String>, env: Map<String, String>, timeout: Duration): ProcessOutput
    }

    /**
     * Output capture is always on, because the private execute returns stdout and uses the
     * combined output as its error message.
     */
    private object DefaultProcessRunner : ProcessExecutor {
        override fun run(args: List<String>, env: Map<String, String>, timeout: Duration): ProcessOutput =
            ProcessRunner.runBlocking(
                args,
                timeout = timeout,
                env = env,
                captureOutput = true,
            )
    }

    override fun execute(vararg args: String): String = execute(DEFAULT_TIMEOUT, *args)

    override fun execute(timeout: kotlin.time.Duration, vararg args: String): String =
        runSimctlArgs(emptyMap(), timeout, args.toList())

    override fun execute(
        childEnv: Map<String, String>,
        timeout: kotlin.time.Duration,
        vararg args: String,
    ): String = runSimctlArgs(childEnv, timeout, args.toList())

    private fun runSimctlArgs(
        childEnv: Map<String, String>,
        timeout: kotlin.time.Duration,
        args: List<String>,
    ): String {
        // `launch --terminate-running-process <UDID> ...`: the flag is dropped here and re-added as
        // devicectl's `--terminate-existing`.
        val terminateRunning = args.firstOrNull() == "launch" && args.getOrNull(1) == TERMINATE_FLAG
        // Example: ["launch", "--terminate-running-process", "UDID", "com.acme.demo"] becomes
        // ["launch", "UDID", "com.acme.demo"] with terminateRunning set to true.
        val normalized =
            if (terminateRunning) {
                args.filterIndexed { index, _ -> index != 1 }
            } else {
                args
            }
        // After normalization the flag must not appear among the first three entries (verb, UDID,
        // bundle ID), so a misplaced or repeated flag is rejected rather than taken as a UDID or
        // bundle ID; later copies pass through as launch arguments.
        require(normalized.take(3).none { it == TERMINATE_FLAG }) {
            "$TERMINATE_FLAG goes right after `launch`, before the UDID"
        }

        val verb = normalized.firstOrNull() ?: throw IllegalArgumentException("empty simctl-style args")
        val udid =
            normalized.getOrNull(1)
                ?: throw IllegalArgumentException("simctl-style verb '$verb' requires a UDID at index 1")
        // For install and uninstall, rest is appended unchanged: ["install", "UDID",
        // "/tmp/App.app"] runs `xcrun devicectl device install app --device UDID /tmp/App.app`.
        val rest = normalized.drop(2)

        when (verb) {
            "uninstall" -> {
                // The cache entry is dropped before the command runs, so it is gone even if the
                // uninstall fails.
                ResultCache.invalidate(udid)
                return execute(
                    childEnv = childEnv,
                    timeout = timeout,
                    args = listOf("xcrun", "devicectl", "device", "uninstall", "app", "--device", udid) + rest,
                )
            }

            "install" -> {
                ResultCache.invalidate(udid)
                return execute(
                    childEnv = childEnv,
                    timeout = timeout,
                    args = listOf("xcrun", "devicectl", "device", "install", "app", "--device", udid) + rest,
                )
            }

            "launch" -> {
                require(rest.isNotEmpty()) { "launch requires a bundle ID" }
                val bundleId = rest.first()
                val launchArgs = rest.drop(1)
                val terminateArg =
                    if (terminateRunning) listOf("--terminate-existing") else emptyList()
                val base =
                    listOf("xcrun", "devicectl", "device", "process", "launch", "--device", udid) +
                        terminateArg +
                        bundleId
                // Example: bundle ID "com.acme.demo" with launch args ["-flag", "1"] gives base +
                // "--" + "-flag" + "1", so devicectl stops reading its own options at the "--"
                // marker.
                val command =
                    if (launchArgs.isEmpty()) {
                        base
                    } else {
                        base + "--" + launchArgs
                    }
                ResultCache.invalidate(udid)
                // Error messages show the command without the app's launch arguments.
                return execute(
                    childEnv = normalizeChildEnv(childEnv),
                    timeout = timeout,
                    args = command,
                    displayArgs = base,
                )
            }

            "terminate" -> {
                require(rest.isNotEmpty()) { "terminate requires a bundle ID" }
                // The process is looked up by pid and killed. Failures are swallowed, so this
                // branch returns "" whether or not anything was terminated.
                terminateProcess(
                    udid = udid,
                    bundleId = rest.first(),
                    childEnv = childEnv,
                    timeout = timeout,
                )
                // The cache is cleared after the lookup, so the listing used here is not reused
                // once the process may be gone.
                ResultCache.invalidate(udid)
                return ""
            }

            "list_app_files", "pull_app_file", "push_app_document" -> {
                return execute(
                    childEnv = childEnv,
                    timeout = timeout,
                    args = buildAppFileCommand(verb, udid, rest),
                )
            }

            else -> {
                // The verb is looked up in the hint table, with a generic hint for any verb that
                // has no entry.
                val hint = UNSUPPORTED_COMMAND_HINTS[verb] ?: DEFAULT_UNSUPPORTED_HINT
                throw E2eUnsupportedCommandException(
                    "iOS command '$verb' is not supported on physical devices via xcrun devicectl. $hint",
                )
            }
        }
    }

    /**
     * Only the three app-file verbs reach this method, so the else branch serves list_app_files.
     */
    private fun buildAppFileCommand(verb: String, udid: String, rest: List<String>): List<String> =
        when (verb) {
            "push_app_document" -> {
                // rest is [bundleId, source, destination], and any other count fails before a
                // process starts.
                require(rest.size == 3) { "$verb requires <bundleId> <source> <destination>" }
                buildCopyToArgs(udid, rest[0], rest[1], rest[2])
            }
            "pull_app_file" -> {
                require(rest.size == 3) { "$verb requires <bundleId> <source> <destination>" }
                buildCopyFromArgs(udid, rest[0], rest[1], rest[2])
            }
            else -> {
                require(rest.size == 2) { "$verb requires <bundleId> <subdirectory>" }
                buildListFilesArgs(udid, rest[0], rest[1])
            }
        }

    // Best effort: a failed terminate is ignored.
    private fun terminateProcess(
        udid: String,
        bundleId: String,
        childEnv: Map<String, String>,
        timeout: kotlin.time.Duration,
    ) {
        // If the listing could not be fetched or the app is not running, nothing is sent to the
        // device.
        val pid = findRunningPid(udid, bundleId, childEnv, timeout) ?: return
        runCatching {
            execute(
                childEnv = childEnv,
                timeout = timeout,
                args =
                    listOf(
                        "xcrun",
                        "devicectl",
                        "device",
                        "process",
                        "terminate",
                        "--device",
                        udid,
                        "--pid",
                        pid.toString(),
                    ),
            )
        }
    }

    private fun findRunningPid(
        udid: String,
        bundleId: String,
        childEnv: Map<String, String>,
        timeout: kotlin.time.Duration,
    ): Int? {
        // The process listing is cached per device until the next install, launch, terminate or uninstall.
        val processListJson =
            ResultCache.getOrLoad(udid) {
                // fetchProcessList yields null on any failure. The ?: then makes the lookup report
                // no pid.
                fetchProcessList(childEnv, timeout, udid)
            } ?: return null
        return parseRunningPid(processListJson, bundleId)
    }

    /**
     * Returns the pid of the first entry in result.runningProcesses whose bundleIdentifier equals
     * bundleId or whose executable path matches it, skipping entries without an integer
     * processIdentifier. Blank input or text that is not a JSON object gives null.
     */
    fun parseRunningPid(processListJson: String, bundleId: String): Int? {
        if (processListJson.isBlank()) {
            return null
        }
        val root = runCatching { json.parseToJsonElement(processListJson).jsonObject }.getOrNull()
            ?: return null
        val processes = root["result"]?.jsonObject?.get("runningProcesses")?.jsonArray ?: return null
        for (process in processes) {
            val processObject = process as? JsonObject ?: continue
            val processBundleId = processObject["bundleIdentifier"]?.jsonPrimitive?.content
            val executable = processObject["executable"]?.jsonPrimitive?.content.orEmpty()
            // Example: for bundleId "com.acme.demo", an executable of
            // "/var/containers/com.acme.demo.app/Demo" matches through the ".app/" check even when
            // bundleIdentifier is absent.
            val matchesBundle = processBundleId == bundleId ||
                executable.contains("/$bundleId.app/") ||
                executable.endsWith("/$bundleId")
            if (!matchesBundle) {
                continue
            }
            // A matching entry whose pid is missing or not an integer is skipped and the search
            // goes on.
            val pid = processObject["processIdentifier"]?.jsonPrimitive?.content?.toIntOrNull()
            if (pid != null) {
                return pid
            }
        }
        return null
    }

    /**
     * Copies a host file into the app's data container; the caller passes rest[1] as source and
     * rest[2] as destination.
     */
    fun buildCopyToArgs(udid: String, bundleId: String, source: String, destination: String): List<String> =
        listOf(
            "xcrun",
            "devicectl",
            "device",
            "copy",
            "to",
            "--device",
            udid,
            "--domain-type",
            "appDataContainer",
            "--domain-identifier",
            bundleId,
            "--source",
            source,
            "--destination",
            destination,
        )

    /**
     * The reverse of buildCopyToArgs: it copies from the app's data container to the host.
     */
    fun buildCopyFromArgs(udid: String, bundleId: String, source: String, destination: String): List<String> =
        listOf(
            "xcrun",
            "devicectl",
            "device",
            "copy",
            "from",
            "--device",
            udid,
            "--domain-type",
            "appDataContainer",
            "--domain-identifier",
            bundleId,
            "--source",
            source,
            "--destination",
            destination,
        )

    /**
     * An empty subdirectory omits --subdirectory and lists the container root. "--json-output -"
     * sends JSON to stdout, which execute returns.
     */
    fun buildListFilesArgs(udid: String, bundleId: String, subdirectory: String): List<String> =
        listOf(
            "xcrun",
            "devicectl",
            "device",
            "info",
            "files",
            "--device",
            udid,
            "--domain-type",
            "appDataContainer",
            "--domain-identifier",
            bundleId,
        ) +
            (if (subdirectory.isEmpty()) emptyList() else listOf("--subdirectory", subdirectory)) +
            listOf("--quiet", "--json-output", "-")

    /**
     * Only launch uses this. SIMCTL_CHILD_FOO=1 becomes DEVICECTL_CHILD_FOO=1, and other keys are
     * kept. If the map already holds the renamed key too, mapKeys keeps whichever comes last in
     * iteration order.
     */
    fun normalizeChildEnv(childEnv: Map<String, String>): Map<String, String> =
        childEnv.mapKeys { (key, _) ->
            if (key.startsWith(SIMCTL_CHILD_PREFIX)) {
                DEVICECTL_CHILD_PREFIX + key.removePrefix(SIMCTL_CHILD_PREFIX)
            } else {
                key
            }
        }

    /**
     * Runs `devicectl device info processes` with JSON on stdout; any exception becomes null.
     */
    private fun fetchProcessList(
        childEnv: Map<String, String>,
        timeout: kotlin.time.Duration,
        udid: String,
    ): String? =
        runCatching {
            execute(
                childEnv = childEnv,
                timeout = timeout,
                args =
                    listOf(
                        "xcrun",
                        "devicectl",
                        "device",
                        "info",
                        "processes",
                        "--device",
                        udid,
                        "--quiet",
                        "--json-output",
                        "-",
                    ),
            )
        }.getOrNull()

    /**
     * displayArgs exists so launch can keep the app's launch arguments out of timeout and failure
     * messages.
     */
    private fun execute(
        childEnv: Map<String, String>,
        timeout: kotlin.time.Duration,
        args: List<String>,
        displayArgs: List<String> = args,
    ): String {
        val output =
            try {
                runner.run(
                    args = args,
                    env = childEnv,
                    timeout = timeout,
                )
            } catch (e: ProcessTimeoutException) {
                // The timeout is rethrown with the configured duration and display command, so the
                // message names what hung.
                throw ProcessTimeoutException(
                    "Process timed out after $timeout: ${displayArgs.joinToString(" ")}",
                )
            }
        // A failed run raises IllegalStateException carrying the process's combined output; when
        // that is blank, a message with the command and exit code is built instead.
        if (!output.isSuccess) {
            val errorMessage = output.combinedOutput.ifBlank {
                "${displayArgs.joinToString(" ")} failed with exit ${output.exitCode}"
            }
            throw IllegalStateException(errorMessage)
        }
        return output.stdout
    }

    companion object {
        /**
         * This applies only to the execute overload that takes no timeout.
         */
        private val DEFAULT_TIMEOUT = 60.seconds

        private const val TERMINATE_FLAG = "--terminate-running-process"
        private const val SIMCTL_CHILD_PREFIX = "SIMCTL_CHILD_"
        /**
         * normalizeChildEnv swaps this prefix in for SIMCTL_CHILD_ on launch environment keys.
         */
        private const val DEVICECTL_CHILD_PREFIX = "DEVICECTL_CHILD_"
        private const val DEFAULT_UNSUPPORTED_HINT =
            "Apple does not expose this operation outside Xcode for real hardware."

        /**
         * The keys are simctl verbs that reach the else branch of runSimctlArgs, and the texts
         * point to a scenario-level workaround.
         */
        private val UNSUPPORTED_COMMAND_HINTS = mapOf(
            "get_app_container" to
                "clearState cannot wipe app data on real hardware; use uninstallApp + installApp to start from a clean install, or run the flow on a simulator.",
            "privacy" to
                "simctl privacy has no devicectl equivalent; answer the system alert with a tap step (e.g. tap(\"Allow\")) or run the flow on a simulator.",
            "location" to
                "setLocation cannot spoof GPS on real hardware outside Xcode; run the flow on a simulator or simulate the location from an Xcode scheme (GPX file).",
            "openurl" to
                "openLink cannot open URLs on real hardware via devicectl; run the flow on a simulator or open the link from inside the app (e.g. tap it in Notes/Safari).",
            "addmedia" to
                "addMedia cannot import into Photos on real hardware; add the file to the device's photo library before the run, or run the flow on a simulator.",
            "io" to
                "Screenshots go through simctl io, which only drives simulators; run the flow on a simulator.",
        )
    }
}
