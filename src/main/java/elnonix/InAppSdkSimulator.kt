package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.storage.AppLogger

/**
 * A [Runner] that attaches to a target app's already-running in-app SDK on the simulator instead of
 * starting one. With a known process name it first tries the port remembered in [portStore], then
 * asks [processLocator] to discover one. The attached port is checked again after [requestReprobe].
 */
class InAppSdkSimulator(
    /** The port assumed until another one is attached. */
    private val port: Int,
    private val processLocator: PortDiscovery,
    private val portProbe: (Int) -> Boolean = { processLocator.isListening(it) },
    private val portStore: PortRegistry = PortRegistry(),
    private val sdkToken: String? = null,
    // Checks that the in-app SDK of the given process answers on the given port.
    private val reattachCheck: (Int, String) -> Boolean = { p, k -> SdkProbe.isSdkReady("http://127.0.0.1:$p", sdkToken, k) },
    private val confirmCheck: (String?, String) -> Boolean = { _, _ -> false },
) : Runner {
    // Null until a launch or a discovery; baseUrl falls back to the constructor port meanwhile.
    @Volatile private var attachedPort: Int? = null
    @Volatile private var processName: String? = null
    @Volatile private var needsProbe = false
    // The port last written to portStore; start skips rewriting it while unchanged.
    @Volatile private var lastPort: Int? = null
    @Volatile private var defaultProcessName: String? = null

    override val isReady = false

    override fun onTargetChanged(appId: String?) { defaultProcessName = appId }

    // Resets to the constructor port and trusts it without a probe; clearing lastPort makes the
    // next start store it under the new name.
    override fun onAppLaunched(processName: String) {
        attachedPort = port
        this.processName = processName
        lastPort = null
        needsProbe = false
    }

    override fun start(deviceSerial: String) {
        val known = attachedPort
        // A known port is reused unprobed unless requestReprobe was called; a failed probe falls
        // through to discovery.
        if (known != null && (!needsProbe || portProbe(known))) {
            needsProbe = false
            if (lastPort != known) rememberPort(deviceSerial, known)
            return
        }
        // A null result (a waived NotListening) leaves attachedPort and needsProbe as they were.
        discoverPort(deviceSerial)?.let { attachedPort = it; needsProbe = false; rememberPort(deviceSerial, it) }
    }

    fun requestReprobe() { needsProbe = true }

    val baseUrl: String get() = "http://127.0.0.1:${attachedPort ?: port}"

    /** The attached process name, falling back to the one passed to [onTargetChanged]. */
    fun getProcessName(): String? = processName ?: defaultProcessName

    private fun discoverPort(deviceSerial: String): Int? {
        val process = getProcessName()
        // The remembered port is tried first, so a successful reattach skips the locator scan.
        process?.let { p -> reattach(deviceSerial, p)?.let { return it } }
        val result = if (process != null) {
            processLocator.discover(deviceSerial, process)
        } else {
            processLocator.discoverBundle(deviceSerial)
        }
        if (result is PortScanResult.Found) {
            val name = if (result.bundleId != null) result.bundleId else "(unknown)"
            AppLogger.i("InAppSdkSimulator", "attached to running app $name on SDK port ${result.port}")
            // Keeps the requested name when the scan reported no bundle id.
            processName = result.bundleId ?: process
            return result.port
        }

        val msg = InAppSdkMessages.describeUnreachable(process, deviceSerial, result)
        // Only NotListening can be waived by confirmCheck; every other result throws.
        if (result is PortScanResult.NotListening && confirmCheck(process, msg)) return null
        throw E2eExecutionException(msg)
    }

    private fun reattach(deviceSerial: String, process: String): Int? {
        val known = portStore.getPort(deviceSerial, process) ?: return null
        // A throwing check counts as failure, and a failed port is dropped from the store so it is
        // not tried again.
        return runCatching { reattachCheck(known, process) }.getOrDefault(false).let { ok ->
            if (ok) AppLogger.i("InAppSdkSimulator", "re-attached to $process on its known SDK port $known")
            if (ok) processName = process
            if (!ok) portStore.removePort(deviceSerial, process, known)
            if (ok) known else null
        }
    }

    private fun rememberPort(deviceSerial: String, port: Int) {
        lastPort = port
        // Without a process name nothing is stored, though lastPort is still updated.
        processName?.let { portStore.putPort(deviceSerial, it, port) }
    }
}
