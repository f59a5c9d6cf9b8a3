package elnonix

import ge.devtool.app.util.ProcessRunner
import kotlin.time.Duration.Companion.seconds

/**
 * Lists the running apps on an iOS simulator via `xcrun simctl spawn … launchctl list`.
 */

class SimulatorAppLister(private val deviceId: String) {

    fun release() {
        CommandGate.waitFor(deviceId)
    }

    companion object {

        // Upper bound for one `launchctl list` call.
        private val timeout = 10.seconds

        /**
         * The identifiers of the running apps on [deviceId], or an empty list when they can't be read.
         * The `launchctl` call runs through [CommandGate.runWithTimeout].
         */
        fun listRunningApps(deviceId: String): List<String> = runCatching {
            // runCatching turns any failure, timeouts included, into an empty list, as it does a
            // null output.
            CommandGate.runWithTimeout(deviceId) { runLaunchctl(deviceId) }
        }.getOrNull()?.let { SystemAppFilter.listAppIds(it) } ?: emptyList()

        private fun runLaunchctl(deviceId: String): String? {
            val result = ProcessRunner.runBlocking(
                command = listOf("xcrun", "simctl", "spawn", deviceId, "launchctl", "list"),
                timeout = timeout,
                almostSigkilledWorkaround = true,
            )
            // A failed run yields null rather than partial output.
            return result.stdout.takeIf { result.isSuccess }
        }
    }
}
