package elnonix

import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.security.MessageDigest
import kotlin.time.Duration.Companion.seconds

/**
 * Drives an iOS simulator, the booted one by default. Operations that the simulator
 * cannot perform fail through [unsupported] with the reason.
 */
class SimulatorSession(
    private val deviceId: String = "booted",
    private val backend: DeviceBackend = LocalDeviceBackend,
    private val appTracker: AppTracker,
    uiDriver: UiDriver = WdaDriver(
        deviceId = deviceId,
        endpoint = WdaEndpoint.forDevice(deviceId, appTracker),
    ),
    private val registry: ElementRegistry = ElementRegistry(),
    private val outputDir: File? = null,
    private val captureName: String? = null,
    private val sleep: (Long) -> Unit = SleepFunction,
    private val foregroundBundleIds: () -> List<String> = { emptyList() },
    private val timeoutMs: Long = 10000L,
    private val agentPort: Int? = null,
    private val agentEnabled: Boolean = false,
    private val startProcess: (List<String>) -> Process = { command ->
        ProcessBuilder(command).redirectErrorStream(true).start()
    },
    private val stopProcess: (Process) -> Unit = { process ->
        ProcessRunner.runBlocking(listOf("kill", "-INT", process.pid().toString()), timeout = 5.seconds)
    },
    private val tapCheck: (Int, String, String?) -> Boolean = TapCheckFunction,
    private val readyCheck: ((String) -> Boolean)? = null,
    resetSignal: ResetSignal? = null,
    private val agentHost: String? = null,
    retarget: RetargetConfig? = null,
    private val log: (String) -> Unit = {},
    private val agentStatus: AgentStatus? = null,
) : SimulatorApi {

    private val services = SessionServices(backend, appTracker, sleep, Timings())

    override val timings: Timings = services.timings

    private val state = SessionState(registry, 500L, foregroundBundleIds, timings)

    private val foregroundTracker = ForegroundTracker(
        deviceId,
        services.tracker,
        uiDriver,
        retarget?.let { RetargetConfig(services.wrap(it.source), it.builder) },
        timings,
        { state.foregroundCandidates() },
        { state.reset() },
        { agentStatus?.isSuspended() ?: false },
    )

    private val agentUsable: () -> Boolean = { agentEnabled && agentStatus?.isSuspended() != true }

    private val driver: UiDriver = ObservedUiDriver(
        if (retarget != null) ForegroundDriver(foregroundTracker) else uiDriver,
        { state.markActivity(System.currentTimeMillis()) },
        { state.invalidate() },
    )

    init {
        driver.attachTimings(timings)
        resetSignal?.register { state.reset() }
    }

    private val hierarchy = ViewHierarchy(deviceId, services.tracker, driver, registry, state)

    private val settleWaiter = SettleWaiter(
        deviceId, services.tracker, driver, registry, state, services.clock, timeoutMs,
    )

    private val alertGuard = AlertGuard(
        driver,
        state,
        agentEnabled,
        AlertDismisser(log, services.clock) {
            state.interruptions.dismissIfPresent { hierarchy.refresh() }
        },
    )

    private val finder = ElementFinder(
        deviceId, services.tracker, driver, registry, state, settleWaiter, services.sleep, alertGuard,
    )

    private val lifecycle = AppLifecycle(
        deviceId,
        services.backend,
        state,
        AppBundleLocator(deviceId),
        services.sleep,
        agentPort,
        // Without an explicit check, a known agent port gives a tap check bound to it.
        readyCheck ?: agentPort?.let { port -> { appId: String -> tapCheck(port, appId, agentHost) } },
        agentHost,
        isSimulator = backend !is RealDeviceBackend,
        agentStatus = agentStatus,
        launcher = if (agentEnabled) EntryBuilderFunction(this) else null,
        onLaunched = OutputWriteFunction(this),
    )

    private val appWaiter = AppWaiter(hierarchy, finder)

    private val scanner = ElementScanner(
        hierarchy, settleWaiter, services.clock, timeoutMs, ReadyCheckFunction(foregroundTracker),
    )

    private val capture = ScreenCapture(
        hierarchy, services.backend, outputDir, captureName, startProcess, stopProcess,
    )

    private val display = DisplayInfo(deviceId, services.backend, backend !is RealDeviceBackend) {
        hierarchy.snapshot().screen?.scale
    }

    private val settings = DeviceSettings(
        hierarchy,
        services.backend,
        agentUsable,
        backend is RealDeviceBackend,
        { agentStatus?.isSuspended() ?: false },
        ActionFunction(lifecycle),
    )

    private val fileTransfer = FileTransfer(deviceId, services.backend, state, backend is RealDeviceBackend)

    override val toolkit: DeviceToolkit =
        if (backend is RealDeviceBackend) RealDeviceToolkit(deviceId, services.backend)
        else SimulatorToolkit(deviceId, services.backend)

    private val input = InputController(foregroundTracker, finder, appWaiter)

    private val queries = ElementQueries(
        foregroundTracker,
        scanner,
        capture,
        SnapshotSource({ hierarchy.snapshot() }, { name -> capture.save(name) }),
    )

    private val settle = SettleSettings(
        if (agentEnabled) { quietMs: Long, waitMs: Long ->
            if (agentUsable()) driver.waitForIdle(quietMs, waitMs) else null
        } else null,
        { services.tracker.refresh(deviceId) },
        ValueReadFunction(this),
        services.sleep,
        services.clock,
        timings,
    )

    override val lastSettleMs: Long
        get() = settleWaiter.lastWaitMs

    override var targetApp: String?
        get() = state.targetApp
        set(value) {
            state.targetApp = value?.takeIf { it.isNotBlank() }
            appTracker.onTargetChanged(state.targetApp)
        }

    override fun launchApp(appId: String) {
        launchApp(appId, LaunchOptions.defaults())
    }

    override fun launchApp(appId: String, options: LaunchOptions) {
        timings.measure("appLaunchMs") {
            lifecycle.launch(appId, options)
            appTracker.onAppLaunched(appId)
            input.reset()
        }
    }

    internal fun launchWithArguments(appId: String, arguments: List<String>): LaunchOutcome {
        appTracker.onAppLaunched(appId)
        input.reset()
        if (!agentUsable()) {
            return LaunchOutcome.Skipped
        }
        hierarchy.invalidate()
        return LaunchOutcome.Launched(driver.launch(appId, arguments, hierarchy.viewport()))
    }

    internal fun onAppLaunched(appId: String) {
        appTracker.onAppLaunched(appId)
        input.reset()
    }

    override fun stopApp(appId: String) {
        timings.measure("appStopMs") {
            lifecycle.stop(appId)
        }
    }

    override fun clearState(appId: String) {
        timings.measure("clearStateMs") {
            lifecycle.clearState(appId)
        }
    }

    override fun clearAppData(appId: String, paths: List<String>): String {
        return timings.measure("clearStateMs") {
            lifecycle.clearData(appId, paths)
        }
    }

    override fun installApp(path: String) {
        timings.measure("appInstallMs") {
            lifecycle.install(path)
            input.reset()
        }
    }

    override fun uninstallApp(appId: String) {
        lifecycle.uninstall(appId)
    }

    override fun tapAt(point: ScreenPoint) {
        input.tapAt(point)
    }

    override fun tapOn(selector: ElementSelector) {
        input.tapOn(selector)
    }

    override fun longPressAt(point: ScreenPoint, durationMs: Long?) {
        input.longPressAt(point, durationMs)
    }

    override fun doubleTapAt(point: ScreenPoint) {
        input.doubleTapAt(point)
    }

    override fun pressHome() {
        input.pressHome()
    }

    override var autoDismissAlerts: Boolean
        get() = alertGuard.settings.enabled
        set(value) {
            alertGuard.settings.enabled = value
        }

    override fun setInterruptionHandler(handler: InterruptionHandler?) {
        state.interruptions.register(handler)
    }

    override fun hideKeyboard() {
        input.hideKeyboard()
    }

    override fun swipeOn(selector: ElementSelector?, direction: Direction?) {
        input.swipeOn(selector, direction)
    }

    override fun swipe(direction: Direction?) {
        input.swipe(direction)
    }

    override fun swipeOn(selector: ElementSelector?, direction: Direction?, durationMs: Long?) {
        input.swipeOn(selector, direction, durationMs)
    }

    override fun scrollUntilVisible(
        target: ElementSelector,
        container: ElementSelector?,
        direction: Direction?,
        maxSwipes: Int?,
        timeoutMs: Long?,
    ) {
        scrollUntilVisible(target, container, direction, maxSwipes, timeoutMs, null, null)
    }

    override fun scrollUntilVisible(
        target: ElementSelector,
        container: ElementSelector?,
        direction: Direction?,
        maxSwipes: Int?,
        timeoutMs: Long?,
        label: String?,
        durationMs: Long?,
    ) {
        input.scrollUntilVisible(target, container, direction, maxSwipes, timeoutMs, durationMs)
    }

    override fun zoomIn(point: ScreenPoint?) {
        input.zoom(true, point)
    }

    override fun zoomOut(point: ScreenPoint?) {
        input.zoom(false, point)
    }

    override fun swipe(from: ScreenPoint, to: ScreenPoint, durationMs: Long?, waitToSettle: Boolean) {
        input.swipe(from, to, durationMs, waitToSettle)
    }

    override fun swipe(start: ScreenPoint, direction: Direction, durationMs: Long?, waitToSettle: Boolean) {
        input.swipe(start, direction, durationMs, waitToSettle)
    }

    override fun inputText(text: String) {
        input.inputText(text)
    }

    override fun eraseText(count: Int) {
        input.eraseText(count)
    }

    override fun pressKey(key: String) {
        input.pressKey(key)
    }

    override fun clearText(selector: ElementSelector) {
        input.clearText(selector)
    }

    override fun pressKeyCode(code: Int) {
        input.pressKeyCode(code)
    }

    override fun setOrientation(degrees: Int) {
        input.setOrientation(degrees)
    }

    override fun pasteText(text: String) {
        input.pasteText(text)
    }

    override fun scrollDown() {
        input.scrollDown()
    }

    override fun scrollUp() {
        input.scrollUp()
    }

    override fun waitForAnimations() {
        appWaiter.waitForAnimations()
    }

    override fun waitForApp(appId: String) {
        appWaiter.waitForApp(appId)
    }

    override fun assertVisible(selector: ElementSelector) {
        queries.assertVisible(selector)
    }

    override fun assertNotVisible(selector: ElementSelector) {
        queries.assertNotVisible(selector)
    }

    override fun isVisible(selector: ElementSelector): Boolean = queries.isVisible(selector)

    override fun isNotVisible(selector: ElementSelector): Boolean = queries.isNotVisible(selector)

    override fun waitUntilVisible(selector: ElementSelector, timeoutMs: Long?) {
        queries.waitUntilVisible(selector, timeoutMs)
    }

    override fun waitUntilGone(selector: ElementSelector, timeoutMs: Long?) {
        queries.waitUntilGone(selector, timeoutMs)
    }

    override fun assertCount(selector: ElementSelector, count: Int) {
        queries.assertCount(selector, count)
    }

    override fun longPressOn(selector: ElementSelector) {
        queries.longPressOn(selector)
    }

    override fun doubleTapOn(selector: ElementSelector) {
        queries.doubleTapOn(selector)
    }

    override fun copyTextFrom(selector: ElementSelector) {
        queries.copyTextFrom(selector)
    }

    override fun scrollTo(selector: ElementSelector) {
        queries.scrollTo(selector)
    }

    override fun typeInto(selector: ElementSelector, text: String) {
        queries.typeInto(selector, text)
    }

    override fun getText(selector: ElementSelector): String = readText(selector)

    override fun readText(selector: ElementSelector): String = queries.readText(selector)

    override fun findElements(selector: ElementSelector): List<ElementSummary> = queries.findAll(selector)

    fun visibleElements(): List<ElementRecord> = scanner.scan()

    fun registryKey(element: ElementRecord): String = registry.keyFor(element.id)

    override fun setIdleTimeout(timeoutMs: Long?) {
        settle.setIdleTimeout(timeoutMs)
        state.invalidate()
    }

    /** SHA-1 of the driver's page source as lowercase hex, or null when it can't be read. */
    internal fun hierarchyHash(): String? {
        val source = runCatching { driver.pageSource() }.getOrNull()
        return source?.let { bytes ->
            MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { byte -> "%02x".format(byte) }
        }
    }

    /** Sleeps for the given time, clamped to between 1 ms and one minute. */
    override fun pause(durationMs: Long) {
        services.sleep(durationMs.coerceIn(1L, 60000L))
        state.invalidate()
    }

    override fun setSettleTimeout(timeoutMs: Long?) {
        settle.setSettleTimeout(timeoutMs)
        state.invalidate()
    }

    fun captureScreen(): ByteArray = capture.capture()

    override fun saveScreenshot(name: String?): String {
        return timings.measure("screenshotMs") {
            capture.save(name)
        }
    }

    override fun startRecording(name: String?) {
        capture.startRecording(name)
    }

    override fun stopRecording(): String = capture.stopRecording()

    override fun saveScreenshotTo(path: String): String {
        return timings.measure("screenshotMs") {
            capture.saveTo(path)
        }
    }

    override fun dumpHierarchy(format: String): String = queries.dump(format)

    override fun takeScreenshot(): ByteArray {
        return timings.measure("screenshotMs") {
            capture.capture()
        }
    }

    override fun displayScale(value: Int): Double = display.scaleFor(value)

    override fun displaySummary(): String = display.summary()

    override fun refreshDisplay() {
        display.refresh()
    }

    override fun pixelsAt(x: Int, y: Int): List<Pixel> = listOfNotNull(display.pixelAt(x, y))

    override fun screenTree(query: String): ScreenTree = queries.tree(query)

    override fun writeDefaults(appId: String, values: Map<String, String>) {
        settings.writeDefaults(appId, values)
    }

    override fun openLink(url: String): String = settings.openLink(url, LinkTransforms.identity())

    override fun openLink(url: String, transform: (String) -> String): String = settings.openLink(url, transform)

    override fun openLinkIn(url: String, appId: String): String = settings.openLinkIn(url, appId)

    override fun setLocale(locale: String) {
        settings.setLocale(locale)
    }

    override fun setLocation(latitude: Double, longitude: Double) {
        settings.setLocation(latitude, longitude)
    }

    override fun setAppearance(mode: String) {
        settings.setAppearance(mode)
    }

    override fun addContact(contact: Contact) {
        settings.addContact(contact)
    }

    override fun deleteContacts(appId: String): Nothing {
        unsupported("deleteContacts is Android only; on a simulator, erase it (xcrun simctl erase) to clear contacts")
    }

    override fun pushFile(file: PushFile) {
        timings.measure("pushFileMs") {
            fileTransfer.push(file)
        }
    }

    override fun setPermissions(appId: String, permissions: Map<String, PermissionAction>) {
        settings.setPermissions(appId, permissions)
    }

    override fun resetPermissions(appId: String) {
        settings.resetPermissions(appId)
    }

    override fun applySettings(values: Map<String, String>) {
        settings.applySettings(values)
    }

    override fun readDefaults(appId: String, defaults: Map<String, String>, timeoutMs: Long): Map<String, String> =
        settings.readDefaults(appId, defaults, timeoutMs)

    override fun clearNotifications(): Nothing {
        unsupported("clearNotifications is not available through simctl")
    }

    override fun openNotifications(): Nothing {
        unsupported("openNotifications is not available through simctl")
    }

    override fun setTimeZone(request: TimezoneRequest): Nothing {
        unsupported("iOS simulators use the Mac's clock and an iPhone's can't be set: run this flow on Android. For another time zone, launch the app with launchApp().environment(TZ = \"Europe/Berlin\").")
    }

    companion object {
        fun create(
            deviceId: String = "booted",
            simctl: Simctl,
            outputDir: File? = null,
            timeoutMs: Long = 10000L,
            agentMode: AgentMode = AgentMode.DEFAULT,
            appTracker: AppTracker = SimctlAppTracker(deviceId, simctl),
            captureName: String? = null,
        ): SimulatorSession =
            SessionFactory.create(deviceId, simctl, outputDir, timeoutMs, agentMode, appTracker, captureName)

        fun create(
            deviceId: String,
            simctl: Simctl,
            outputDir: File? = null,
            timeoutMs: Long = 10000L,
            config: SimctlDriverConfig = SimctlDriverConfig(deviceId, simctl),
            captureName: String? = null,
        ): SimulatorSession = SessionFactory.create(deviceId, outputDir, timeoutMs, config, captureName)

        fun defaultAgentPort(): Int = AgentDefaults.defaults().port
    }
}
