package elnonix

import ge.devtool.app.storage.AppPaths
import java.io.File
import java.net.URL

/**
 * Bundles simulator command dependencies and URL configuration.
 *
 * @property client Implementation for simulator CLI operations.
 * @property url WDA base URL.
 * @property dataDir Data directory used by the simulator driver.
 * @property adapter Process launch adapter.
 * @property resolver Driver status resolver.
 * @property sleeper Sleeps for the given number of milliseconds.
 * @property timeoutSeconds Launch/status wait timeout.
 * @property outputFile Optional output file.
 * @property timeProvider Clock abstraction.
 * @property staleCheck Process matcher for stale session validation.
 * @property udidResolver Resolves a udid to the form used by the driver.
 */
class SimulatorConfig(
    val client: CommandRunner = SimctlRunner,
    val url: String = "http://localhost:22087",
    val dataDir: File = AppPaths.dataDir(),
    val adapter: ProcessLauncher = XcodeTestRunner,
    val resolver: (String) -> WdaRunnerStatus? = { udid -> fetchStatus(udid) },
    val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    val timeoutSeconds: Int = 60,
    val outputFile: File? = null,
    val portFinder: FileCopier = SimulatorDriverBuilder,
    val timeProvider: ActiveRunState = ActiveRunState.create(),
    val sdkDir: File = AppPaths.sdkDir(),
    val staleCheck: (Long, Long) -> Boolean = { a, b -> ProcessMatcher.matchesProcess(a, b) },
    val udidResolver: (String) -> String? = WdaGateRegistry::normalizeDeviceId,
) {
    /**
     * Effective WDA port parsed from [url], defaulting to 22087 when the URL specifies none.
     */
    val port: Int = URL(url).port.takeIf { it > 0 } ?: 22087
}
