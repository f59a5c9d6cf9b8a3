package elnonix

import java.io.File

/**
 * Wires the right combination of platform-specific runners, drivers, and servers
 * behind the scenes based on the platform.
 */
object SessionFactory {
    private fun createServerProcess(
        udid: String,
        simulator: InAppSdkSimulator,
        pairingToken: String,
        processRegistry: ProcessRegistry,
    ): WdaHttpBridge =
        WdaHttpBridge(
            baseUrlProvider = { simulator.baseUrl },
            lifecycle = { simulator.reset() },
            udid = udid,
            pairingToken = pairingToken,
            autoRestart = false,
            processIdentityRecorder = { processRegistry.recordIdentity(it) },
            processHealthProbe = { SdkHealthProbe.probe(simulator.baseUrl, pairingToken, simulator.processName) },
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
            Platform.IOS ->
                createSessionWithOptions(
                    udid = udid,
                    request = request,
                    file = file,
                    timeoutMs = timeoutMs,
                    port = SimulatorSession.defaultPort,
                    resolveAppPath = resolveAppPath,
                )

            else ->
                SimulatorSession(
                    udid = udid,
                    router = router,
                    file = file,
                    resolveAppPath = resolveAppPath,
                    appLister = { SimulatorAppLister.listRunningApps(udid) },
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
        sessions: SessionRegistry = SessionRegistry.default,
        pairings: PortRegistry = PortRegistry.instance,
        log: (String) -> Unit = {},
        pairingToken: String = PairingTokenService.pairingTokenFor(udid),
        fallbackSetting: InAppSdkAutoFallback.Setting = InAppSdkAutoFallback.Setting.default,
        sdkRegistry: SdkPairingRegistry = SdkPairingRegistry.instance,
    ): SimulatorSession {
        // Without an explicit discovery, the in-app SDK port is looked up with the pairing token
        val portDiscovery = processPortDiscovery ?: InAppSdkPortDiscovery(pairingToken = pairingToken)
        val fallback =
            InAppSdkAutoFallback(
                setting = fallbackSetting,
                udid = udid,
                registry = sdkRegistry,
                containerStamp = { SdkPairingRegistry.appContainerStamp(runner, udid, it) },
                isStartupStable = { portDiscovery.discover(udid, it) is PortScanResult.NotListening },
                log = log,
            )
        val simulator =
            InAppSdkSimulator(
                port = port,
                portDiscovery = portDiscovery,
                pairings = pairings,
                pairingToken = pairingToken,
                resolveCachedPort = { deviceUdid, bundleId -> fallback.resolveWith(deviceUdid, bundleId, true) },
            )
        val processRegistry = ProcessRegistry()
        val wdaStarter = startWda ?: sessions.register(udid, request)
        if (startDeveloperToolAndAttach) sessions.attach(udid, wdaStarter)
        val router = DualRouter(simulator = simulator, wda = wdaStarter.runner, fallback = fallback)
        return SimulatorSession(
            udid = udid,
            runner = runner,
            router = router,
            serverProcess = createServerProcess(udid, simulator, pairingToken, processRegistry),
            file = file,
            resolveAppPath = resolveAppPath,
            appLister = { SimulatorAppLister.listRunningApps(udid) },
            timeoutMs = timeoutMs,
            port = port,
            isInAppSdkMode = true,
            processRegistry = processRegistry,
            pairingToken = pairingToken,
            starter = wdaStarter,
            log = log,
            sdkFallback = fallback,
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
        startWda: WdaStarter = WdaStarter.create(udid, request),
        sleep: (Long) -> Unit = { Thread.sleep(it) },
    ): SimulatorSession {
        val physicalIosUdid = udid
        requireRealDeviceUdid(udid)

        val fallback =
            InAppSdkAutoFallback(
                setting = fallbackSetting,
                udid = udid,
                log = log,
            )
        val processRegistry = ProcessRegistry()
        val wdaStarterPhysical = startWda
        val router = DualRouter(simulator = tunnel, wda = wdaStarterPhysical.runner, fallback = fallback)
        val realDeviceProcess =
            WdaHttpBridge(
                baseUrlProvider = { tunnel.requireCurrentBaseUrl() },
                lifecycle = { tunnel.reset() },
                udid = udid,
                pairingToken = pairingToken,
                processIdentityRecorder = { processRegistry.recordIdentity(it) },
                processHealthProbe = { SdkHealthProbe.probe(tunnel.requireCurrentBaseUrl(), pairingToken, tunnel.baseUrl) },
            )
        return SimulatorSession(
            udid = udid,
            runner = runner,
            router = router,
            serverProcess = realDeviceProcess,
            file = file,
            resolveAppPath = resolveAppPath,
            sleep = sleep,
            timeoutMs = timeoutMs,
            port = null,
            isInAppSdkMode = true,
            bundleMismatchSampler = { tunnel.matchesBundle(physicalIosUdid, it) },
            processRegistry = processRegistry,
            pairingToken = pairingToken,
            starter = wdaStarterPhysical,
            log = log,
            sdkFallback = fallback,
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
        requireRealDeviceUdid(udid)
        val runner = DevicectlSimctlBridge()
        val serverProcess =
            WdaHttpBridge(
                baseUrlProvider = { starter.currentBaseUrl },
                lifecycle = { starter.reset() },
                udid = udid,
                config = ClientConfig(udid = udid, endpointResolver = starter),
            )
        return SimulatorSession(
            udid = udid,
            runner = runner,
            router = starter,
            serverProcess = serverProcess,
            selectorEngine = ElementFinder(),
            file = file,
            resolveAppPath = resolveAppPath,
            timeoutMs = timeoutMs,
        )
    }

    private fun requireRealDeviceUdid(udid: String) {
        require(udid.isNotBlank() && udid != "booted") {
            "Physical iOS UDID must be a real device identifier, not 'booted'"
        }
    }
}
