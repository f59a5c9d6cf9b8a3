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
 * @property driverSourceDir Driver source folder used instead of the bundled one.
 * @property activeRunState Whether a run is active.
 * @property processAliveCheck Whether the process (pid, start time) holding a port marker is still alive.
 * @property udidResolver Resolves a udid to the form used by the driver.
 */
class SimulatorConfig(
    val client: CommandRunner = SimctlRunner,
    val url: String = "http://localhost:22087",
    val dataDir: File = AppPaths.dataDir(),
    val adapter: ProcessLauncher = XcodeTestRunner,
    val resolver: (String) -> WdaRunnerStatus? = { baseUrl -> fetchStatus(baseUrl) },
    val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    val timeoutSeconds: Int = 60,
    val driverSourceDir: File? = null,
    val driverBuilder: FileCopier = SimulatorDriverBuilder,
    val activeRunState: ActiveRunState = ActiveRunState.create(),
    val sdkDir: File = AppPaths.sdkDir(),
    val processAliveCheck: (Long, Long) -> Boolean = { pid, startedAtMs -> ProcessMatcher.matchesProcess(pid, startedAtMs) },
    val udidResolver: (String) -> String? = WdaGateRegistry::normalizeDeviceId,
) {
    /**
     * Effective WDA port parsed from [url], defaulting to 22087 when the URL specifies none.
     */
    val port: Int = URL(url).port.takeIf { it > 0 } ?: 22087
}
