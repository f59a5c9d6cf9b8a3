package elnonix

import ge.devtool.app.storage.AppLogger

/**
 * [PortDiscovery] for SDK mode: reads a running simulator app's process
 * environment (via `launchctl procinfo <pid>`) and looks for the
 * `ELNONIX_SDK_PORT=<port>` environment variable. When the variable
 * is missing, the SDK's default port is used instead, and a listener is
 * only reported after it has been verified.
 */
internal class InAppSdkPortDiscovery(
    private val runner: (udid: String, args: List<String>) -> String? =
        { udid, args -> PortDiscoveryUtils.runLaunchctl(udid, args) },
    private val portOpenCheck: (host: String, port: Int) -> Boolean =
        { host, port -> PortDiscoveryUtils.isPortOpen(host, port) },
    // A listener at a port is not necessarily this app's, so the bundle id
    // it reports is compared against the expected one. The default lookup
    // is authenticated with [sdkToken].
    private val sdkToken: String? = null,
    private val bundleIdLookup: (port: Int) -> String? =
        { port -> PortDiscoveryUtils.fetchBundleId(port, sdkToken) },
) : PortDiscovery {
    private data class RunningApp(val pid: Int, val bundleId: String)

    override fun isListening(port: Int, host: String): Boolean = portOpenCheck(host, port)

    override fun discover(udid: String, bundleId: String): PortScanResult {
        val apps = listRunningApps(udid) ?: return PortScanResult.Unknown("listing the simulator's running apps failed or timed out")
        /**
         * The bundle id must match exactly.
         */
        val app = apps.find { it.bundleId == bundleId } ?: return PortScanResult.NotRunning
        val procInfo = runner(udid, listOf("procinfo", app.pid.toString()))
            ?: return PortScanResult.Unknown("reading the app's process environment failed or timed out")
        // Fall back to the SDK's default port when [parsePort] finds nothing;
        // the listener check below still applies.
        val port = parsePort(procInfo)
            ?: 7756.also {
                AppLogger.w(TAG, "$bundleId has no ELNONIX_SDK_PORT; assuming the SDK default port $it (listener unverified)")
            }
        if (!isListening(port)) return PortScanResult.NotListening(port)
        // A listener exists — make sure it does not belong to a different
        // app. A null observed bundle id means the listener could not be
        // identified, and the port is accepted.
        val observedId = bundleIdLookup(port)
        return if (observedId != null && observedId != bundleId) {
            PortScanResult.Foreign(port, observedId)
        } else {
            PortScanResult.Found(port, bundleId)
        }
    }

    // Returns the first running app whose injected port has a listener
    // that is unidentified or reports that app's bundle id.
    override fun discoverBundle(udid: String): PortScanResult {
        val apps = listRunningApps(udid)
        // A failed listing still reaches the default-port check below; Unknown is reported only
        // when that check fails too.
        for (app in apps.orEmpty()) {
            // Skip ignored bundles (see AppRegistry.isIgnored).
            if (AppRegistry.isIgnored(app.bundleId)) continue
            // A failed procinfo read skips only this app.
            val procInfo = runner(udid, listOf("procinfo", app.pid.toString())) ?: continue
            val port = parsePort(procInfo)
            if (port == null || !isListening(port)) continue
            val observedId = bundleIdLookup(port)
            // A listener reporting another bundle id is skipped silently, and the scan moves on to
            // the next app.
            if (observedId == null || observedId == app.bundleId) {
                return PortScanResult.Found(port, app.bundleId)
            }
        }
        // Fall back to the SDK's default port unless its listener reports a
        // bundle id that none of the enumerated apps has.
        val defaultPort = 7756
        val defaultListening = isListening(defaultPort)
        val defaultPortId = if (defaultListening) bundleIdLookup(defaultPort) else null
        // A listener id can only be called absent when the listing succeeded; with a failed
        // listing any id on the default port is accepted.
        val idNotRunning = defaultPortId != null && apps != null && apps.none { it.bundleId == defaultPortId }
        return if (defaultListening && !idNotRunning) {
            // The bundle id here is null when the default listener could not be identified.
            PortScanResult.Found(defaultPort, defaultPortId)
        } else if (apps == null) {
            PortScanResult.Unknown("listing the simulator's running apps failed or timed out")
        } else {
            PortScanResult.NotRunning
        }
    }

    // Apps listed without a pid are dropped, because procinfo needs one; null means the list
    // command itself failed.
    private fun listRunningApps(udid: String): List<RunningApp>? =
        runner(udid, listOf("list"))
            ?.let { AppRegistry.parseApps(it).mapNotNull { app -> app.pid?.let { pid -> RunningApp(pid, app.bundleId) } } }

    // Reads the text after "=>" on the first line naming the variable, so "ELNONIX_SDK_PORT =>
    // 7800" gives 7800; a missing or non-numeric value gives null.
    private fun parsePort(procInfo: String): Int? =
        procInfo.lineSequence()
            .firstOrNull { it.contains("ELNONIX_SDK_PORT") }
            ?.substringAfter("=>")
            ?.trim()
            ?.toIntOrNull()

    private companion object {
        const val TAG = "InAppSdkPortDiscovery"
    }
}
