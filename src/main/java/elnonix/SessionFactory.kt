/*
 * Builds SimulatorSession objects for each kind of target. For an iOS simulator or a physical
 * device, a primary (the in-app SDK simulator or the device tunnel) and a WDA runner as secondary
 * are paired in a DualRouter, with an InAppSdkAutoFallback as selector. A WdaHttpBridge takes its
 * base URL, error recovery and diagnostics from that primary. One ProcessRegistry per session
 * receives identities from the bridge and is handed to the session as its reset signal.
 */
package elnonix

import java.io.File

/**
 * Wires the right combination of platform-specific runners, drivers, and servers
 * behind the scenes based on the platform.
 */
object SessionFactory {
    /**
     * Base URL and diagnostics are read through lambdas at each bridge call, so they follow what
     * the simulator reports at that moment. Any bridge error asks the simulator to reprobe, and
     * gzip is turned off.
     */
    private fun createServerProcess(
        udid: String,
        simulator: InAppSdkSimulator,
        pairingToken: String,
        processRegistry: ProcessRegistry,
    ): WdaHttpBridge =
        WdaHttpBridge(
            baseUrlProvider = { simulator.baseUrl },
            onError = { simulator.requestReprobe() },
            deviceUdid = udid,
            sdkToken = pairingToken,
            allowGzip = false,
            onIdentity = { processRegistry.recordIdentity(it) },
            diagnosticProvider = { SdkProbe.diagnose(simulator.baseUrl, pairingToken, simulator.getProcessName()) },
        )

    /**
     * Builds a session for [platform]; [Platform.IOS] gets the in-app SDK simulator setup,
     * every other platform a plain session around [router].
     */
    fun createSession(
        udid: String,
        request: DriverRequest,
        file: File?,
        timeoutMs: Long,
        platform: Platform,
        router: Runner,
        resolveAppPath: String?,
    ): SimulatorSession =
        when (platform) {
            // Only this branch uses request, and it ignores router, taking the default agent port.
            // Other platforms get a session with router as app tracker and no backend, driver or
            // agent settings passed.
            Platform.IOS ->
                createSessionWithOptions(
                    udid = udid,
                    request = request,
                    file = file,
                    timeoutMs = timeoutMs,
                    port = SimulatorSession.defaultAgentPort(),
                    resolveAppPath = resolveAppPath,
                )

            else ->
                SimulatorSession(
                    deviceId = udid,
                    appTracker = router,
                    outputDir = file,
                    captureName = resolveAppPath,
                    foregroundBundleIds = { SimulatorAppLister.listRunningApps(udid) },
                    timeoutMs = timeoutMs,
                )
        }

    /** Builds an iOS simulator session that routes between the in-app SDK and the WDA runner. */
    fun createSessionWithOptions(
        udid: String,
        request: DriverRequest,
        file: File?,
        timeoutMs: Long,
        port: Int,
        processPortDiscovery: PortDiscovery? = null,
        runner: CommandRunner = SimctlRunner,
        resolveAppPath: String? = null,
        startWda: WdaStarter? = null,
        startDeveloperToolAndAttach: Boolean = false,
        sessions: SessionRegistry = SessionRegistry.getDefault(),
        pairings: PortRegistry = PortRegistry.shared,
        log: (String) -> Unit = {},
        pairingToken: String = PairingTokenService.pairingTokenFor(udid),
        fallbackSetting: InAppSdkAutoFallback.Setting = InAppSdkAutoFallback.Setting.default,
        sdkRegistry: SdkPairingRegistry = SdkPairingRegistry.instance,
    ): SimulatorSession {
        // Without an explicit discovery, the in-app SDK port is looked up with the pairing token
        val portDiscovery = processPortDiscovery ?: InAppSdkPortDiscovery(sdkToken = pairingToken)
        // The same fallback object serves three roles: the simulator's confirm check, the router's
        // selector and the session's agent status. Its checker answers true only when port
        // discovery reports NotListening for the given bundle, and its mapper stamps the app
        // container through runner.
        val fallback =
            InAppSdkAutoFallback(
                setting = fallbackSetting,
                deviceName = udid,
                store = sdkRegistry,
                mapper = { SdkPairingRegistry.appContainerStamp(runner, udid, it) },
                checker = { portDiscovery.discover(udid, it) is PortScanResult.NotListening },
                reporter = log,
            )
        val simulator =
            InAppSdkSimulator(
                port = port,
                processLocator = portDiscovery,
                portStore = pairings,
                sdkToken = pairingToken,
                confirmCheck = { deviceUdid, bundleId -> fallback.resolveWith(deviceUdid, bundleId, true) },
            )
        // The bridge records identities into it, and the session reads it as resetSignal.
        val processRegistry = ProcessRegistry()
        // A supplied starter bypasses the registry; otherwise udid and request are registered with
        // sessions.
        val wdaStarter = startWda ?: sessions.register(udid, request)
        // startSession sets this flag, so its sessions attach the chosen starter.
        if (startDeveloperToolAndAttach) sessions.attach(udid, wdaStarter)
        // The SDK simulator is primary and the WDA runner secondary, with fallback passed as the
        // selector between them.
        val router = DualRouter(primary = simulator, secondary = wdaStarter.runner, selector = fallback)
        return SimulatorSession(
            deviceId = udid,
            backend = runner,
            appTracker = router,
            uiDriver = createServerProcess(udid, simulator, pairingToken, processRegistry),
            outputDir = file,
            captureName = resolveAppPath,
            foregroundBundleIds = { SimulatorAppLister.listRunningApps(udid) },
            timeoutMs = timeoutMs,
            agentPort = port,
            agentEnabled = true,
            resetSignal = processRegistry,
            sdkToken = pairingToken,
            retarget = wdaStarter,
            log = log,
            agentStatus = fallback,
        )
    }

    /** Builds a physical iOS device session that routes between [tunnel] and the WDA runner. */
    fun createSessionWithCallbacks(
        udid: String,
        request: DriverRequest,
        file: File?,
        timeoutMs: Long,
        port: Int,
        resolveAppPath: String? = null,
        log: (String) -> Unit = {},
        fallbackSetting: InAppSdkAutoFallback.Setting = InAppSdkAutoFallback.Setting.default,
        pairingToken: String = PairingTokenService.pairingTokenFor(udid),
        runner: CommandRunner = DevicectlSimctlBridge(),
        tunnel: IosTunnelSession = IosTunnelSession(port = port, pairingToken = pairingToken),
        startWda: WdaStarter = WdaStarter.fromRequest(udid, request),
        sleep: (Long) -> Unit = { Thread.sleep(it) },
    ): SimulatorSession {
        // readyCheck below compares tunnel bundles against this udid.
        val physicalIosUdid = udid
        // Default arguments such as tunnel, runner and startWda are already built when this runs.
        // It rejects a blank udid or the literal 'booted', startSession's default udid, with
        // IllegalArgumentException.
        requireRealDeviceUdid(udid)

        // Unlike the simulator path, no store, mapper or checker is given, only setting, device
        // name and reporter.
        val fallback =
            InAppSdkAutoFallback(
                setting = fallbackSetting,
                deviceName = udid,
                reporter = log,
            )
        val processRegistry = ProcessRegistry()
        val wdaStarterPhysical = startWda
        val router = DualRouter(primary = tunnel, secondary = wdaStarterPhysical.runner, selector = fallback)
        // The tunnel's current base URL is read at each call, and any error resets the tunnel's
        // started state; diagnostics name the tunnel's target bundle.
        val realDeviceProcess =
            WdaHttpBridge(
                baseUrlProvider = { tunnel.requireCurrentBaseUrl },
                onError = { tunnel.resetStarted() },
                deviceUdid = udid,
                sdkToken = pairingToken,
                onIdentity = { processRegistry.recordIdentity(it) },
                diagnosticProvider = { SdkProbe.diagnose(tunnel.requireCurrentBaseUrl, pairingToken, tunnel.targetBundleId) },
            )
        // No agent port is set here. Readiness instead checks that the tunnel matches this udid
        // and bundle, and sleep is passed through so callers can replace Thread.sleep.
        return SimulatorSession(
            deviceId = udid,
            backend = runner,
            appTracker = router,
            uiDriver = realDeviceProcess,
            outputDir = file,
            captureName = resolveAppPath,
            sleep = sleep,
            timeoutMs = timeoutMs,
            agentPort = null,
            agentEnabled = true,
            readyCheck = { tunnel.matchesBundle(physicalIosUdid, it) },
            resetSignal = processRegistry,
            sdkToken = pairingToken,
            retarget = wdaStarterPhysical,
            log = log,
            agentStatus = fallback,
        )
    }

    /** Builds a physical iOS device session driven directly by [starter]. */
    fun createDeviceSession(
        udid: String,
        file: File?,
        timeoutMs: Long,
        starter: IosWdaRunnerHandle,
        resolveAppPath: String?,
    ): SimulatorSession {
        // The starter alone is both app tracker and the bridge's URL source, with no router or
        // fallback between them, and it is refreshed on bridge errors.
        requireRealDeviceUdid(udid)
        val runner = DevicectlSimctlBridge()
        val serverProcess =
            WdaHttpBridge(
                baseUrlProvider = { starter.currentBaseUrl },
                onError = { starter.refresh() },
                deviceUdid = udid,
                clientConfig = ClientConfig(udid = udid, runner = starter),
            )
        // Of the builders here, only this one passes an ElementFinder as registry.
        return SimulatorSession(
            deviceId = udid,
            backend = runner,
            appTracker = starter,
            uiDriver = serverProcess,
            registry = ElementFinder(),
            outputDir = file,
            captureName = resolveAppPath,
            timeoutMs = timeoutMs,
        )
    }

    /**
     * Fails through require, so callers get IllegalArgumentException.
     */
    private fun requireRealDeviceUdid(udid: String) {
        require(udid.isNotBlank() && udid != "booted") {
            "Physical iOS UDID must be a real device identifier, not 'booted'"
        }
    }
}
