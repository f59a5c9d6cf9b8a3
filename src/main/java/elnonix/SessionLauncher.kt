package elnonix

import java.io.File

/**
 * Starts a simulator session using the default receiver port.
 */
fun SimulatorSession.Companion.startSession(
    udid: String = "booted",
    request: DriverRequest,
    outputDir: File? = null,
    timeoutMs: Long = 10000L,
    port: Int = SimulatorSession.defaultAgentPort(),
    resolveAppPath: String? = null,
    log: (String) -> Unit = {},
    fallback: InAppSdkAutoFallback.Setting = InAppSdkAutoFallback.Setting.default,
): SimulatorSession =
    SessionFactory.createSessionWithOptions(
        udid = udid,
        request = request,
        file = outputDir,
        timeoutMs = timeoutMs,
        port = port,
        resolveAppPath = resolveAppPath,
        startDeveloperToolAndAttach = true,
        log = log,
        fallbackSetting = fallback,
    )

/**
 * Starts a physical iOS device session on the given port.
 */
fun SimulatorSession.Companion.startLocalSession(
    udid: String,
    request: DriverRequest,
    outputDir: File? = null,
    timeoutMs: Long = 10000L,
    port: Int = 7756,
    resolveAppPath: String? = null,
    log: (String) -> Unit = {},
    fallback: InAppSdkAutoFallback.Setting = InAppSdkAutoFallback.Setting.default,
): SimulatorSession =
    SessionFactory.createSessionWithCallbacks(
        udid = udid,
        port = port,
        request = request,
        file = outputDir,
        timeoutMs = timeoutMs,
        log = log,
        fallbackSetting = fallback,
        resolveAppPath = resolveAppPath,
    )
