/*
 * Implements SimulatorApi by building a chain of collaborators around one shared IosDriverState
 * and one decorated driver, then forwarding each API call to the collaborator that handles it.
 * Construction order matters because Kotlin runs property initializers and init blocks top to
 * bottom. Services come first, then state and the foreground router are built from them. The
 * driver decorator wraps either that router or the given bridge, and every later helper receives
 * the decorated driver. App lifecycle and screenshot calls are timed under named keys through
 * timings.measure, launches are reported to appTracker, and a few operations end in
 * unsupportedCommand.
 */
package elnonix

import ge.devtool.app.devicehierarchy.UiBounds
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.security.MessageDigest
import kotlin.time.Duration.Companion.seconds

/**
 * Drives an iOS simulator, the booted one by default. Operations that the simulator
 * cannot perform fail through [unsupportedCommand] with the reason.
 */
class SimulatorSession(
    private val deviceId: String = "booted",
    private val backend: CommandRunner = SimctlRunner,
    private val appTracker: Runner,
    uiDriver: IosBridge = WdaHttpBridge(
        deviceUdid = deviceId,
        clientConfig = ClientConfig(deviceId, appTracker),
    ),
    private val registry: ElementFinder = ElementFinder(),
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
    resetSignal: ProcessRegistry? = null,
    private val sdkToken: String? = null,
    retarget: WdaStarter? = null,
    private val log: (String) -> Unit = {},
    private val agentStatus: InAppSdkAutoFallback? = null,
) : SimulatorApi {

    // Bundles the backend, appTracker and sleep function with a fresh AccessibilityListener, so
    // every helper below shares one session, one driver and the same sleepMs and pollSleepMs
    // functions.
    private val services = TimedDriverSet(backend, appTracker, sleep, AccessibilityListener())

    // Exposes the listener held by services as timings, so the measure calls in this class and the
    // timings attached to the driver record into the same object.
    override val timings: AccessibilityListener = services.context

    // The one state instance shared by the router, the decorator callbacks, the restart listener
    // and every helper built below, so a reset or markDirty here is seen by all of them.
    private val state = IosDriverState(registry, 500L, foregroundBundleIds, timings)

    // The router gets lambdas rather than values, so it reads the tracked app ids and the agent
    // status at each call. The optional second starter wraps the runner from retarget with
    // services.wrapSession, so it uses the same timed session as the rest of the class.
    private val foregroundTracker = BackendRouter(
        deviceId,
        services.session,
        uiDriver,
        retarget?.let { WdaStarter(services.wrapSession(it.runner), it.bridge) },
        timings,
        { state.trackedAppIds() },
        { state.reset() },
        { agentStatus?.isReported ?: false },
    )

    // True only when the agent is enabled and agentStatus does not report true. A null agentStatus
    // counts as not reported, so agentEnabled = true with no agentStatus gives true, while a
    // reported status gives false.
    private val agentUsable: () -> Boolean = { agentEnabled && agentStatus?.isReported != true }

    // With a retarget, driver calls go through ForegroundDriver over the router; without one they
    // go straight to uiDriver. The two callbacks record the current time as lastActivityMs and
    // mark the shared state dirty.
    private val driver: IosBridge = CallbackDecorator(
        if (retarget != null) ForegroundDriver(foregroundTracker) else uiDriver,
        { state.lastActivityMs = System.currentTimeMillis() },
        { state.markDirty() },
    )

    // This block sits after driver and before the helpers, so it sees the finished driver; a
    // simulator restart signal resets the shared state.
    init {
        driver.attachTimings(timings)
        resetSignal?.addRestartListener { state.reset() }
    }

    // Reads the UI source and element list through the decorated driver; most of the helpers below
    // and the alert dismissal rely on it.
    private val hierarchy = SessionContext(deviceId, services.session, driver, registry, state)

    private val settleWaiter = IosElementFinder(
        deviceId, services.session, driver, registry, state, services.pollSleepMs, timeoutMs,
    )

    // The dialog handler's lambda runs the registered interruption's dismissal against a freshly
    // read UI source. autoDismissAlerts toggles this guard through settings.enabled.
    private val alertGuard = TapDispatcher(
        driver,
        state,
        agentEnabled,
        DialogHandler(log, services.pollSleepMs) {
            // Passing true to getUiSource requests a fresh read, so the dismissal check looks at
            // the current screen.
            state.interruptions.dismissIfPresent { hierarchy.getUiSource(true) }
        },
    )

    private val finder = IosGestures(
        deviceId, services.session, driver, registry, state, settleWaiter, services.sleepMs, alertGuard,
    )

    // The simulator flag is false for a DevicectlSimctlBridge backend. sdkCall is set only when
    // the agent is enabled, and bringToFront is built from this session.
    private val lifecycle = IosAppLifecycle(
        deviceId,
        services.driver,
        state,
        SimulatorAppLister(deviceId),
        services.sleepMs,
        agentPort,
        // Without an explicit check, a known agent port gives a tap check bound to it.
        readyCheck ?: agentPort?.let { port -> { appId: String -> tapCheck(port, appId, sdkToken) } },
        sdkToken,
        simulator = backend !is DevicectlSimctlBridge,
        launchGate = agentStatus,
        sdkCall = if (agentEnabled) EntryBuilderFunction(this) else null,
        bringToFront = OutputWriteFunction(this),
    )

    // Combines the hierarchy reader with the gesture finder; it serves waitForApp and is also
    // handed to the input dispatcher.
    private val appWaiter = KeyboardInput(hierarchy, finder)

    // The ready check passed in is built on the foreground router; scan() on this object backs
    // visibleElements.
    private val scanner = ElementOps(
        hierarchy, settleWaiter, services.pollSleepMs, timeoutMs, ReadyCheckFunction(foregroundTracker),
    )

    // The process start and stop functions come from the constructor; the default stop sends kill
    // -INT to the process pid with a 5 second timeout.
    private val capture = ScreenCapture(
        hierarchy, services.driver, outputDir, captureName, startProcess, stopProcess,
    )

    // The trailing lambda supplies the root frame width from the current element list and yields
    // null when there is no root frame.
    private val display = IosScreenFacts(deviceId, services.driver, backend !is DevicectlSimctlBridge) {
        hierarchy.getElementList().rootFrame?.width
    }

    // The boolean here is true for a DevicectlSimctlBridge backend, the opposite sense of the
    // simulator flag given to lifecycle and display. agentUsable is passed as a function, so it is
    // checked at each use.
    private val settings = IosDeviceActions(
        hierarchy,
        services.driver,
        agentUsable,
        backend is DevicectlSimctlBridge,
        { agentStatus?.isReported ?: false },
        ActionFunction(lifecycle),
    )

    private val fileTransfer = PushFileHandler(deviceId, services.driver, state, backend is DevicectlSimctlBridge)

    // Chooses app file access by backend type: device file access for a DevicectlSimctlBridge
    // backend, the simulator store otherwise.
    override val toolkit: AppFileAccess =
        if (backend is DevicectlSimctlBridge) DeviceAppFiles(deviceId, services.driver)
        else SimulatorAppFileStore(deviceId, services.driver)

    // Routes taps, swipes, typing and keys through the foreground router, using finder to locate
    // elements and appWaiter for app waits.
    private val input = ActionDispatcher(foregroundTracker, finder, appWaiter)

    // The tree builder takes lambdas, so each tree reads the current element list and takes a
    // screenshot only when asked.
    private val queries = ElementAccessor(
        foregroundTracker,
        scanner,
        capture,
        ScreenTreeBuilder({ hierarchy.getElementList() }, { name -> capture.captureScreenshot(name) }),
    )

    // The idle probe exists only when the agent is enabled. Even then it returns null whenever
    // agentUsable() is false at call time, so it does not call the driver once the agent is
    // reported.
    private val settle = SettleSettings(
        if (agentEnabled) { quietMs: Long, waitMs: Long ->
            if (agentUsable()) driver.isForegroundAppIdle(quietMs, waitMs) else null
        } else null,
        { services.session.start(deviceId) },
        ValueReadFunction(this),
        services.sleepMs,
        services.pollSleepMs,
        timings,
    )

    // Reports how long the last settle wait in settleWaiter took.
    override val lastSettleMs: Long
        get() = settleWaiter.lastWaitMs

    override var targetApp: String?
        get() = state.launchedAppId
        set(value) {
            // A blank name is stored as null, so "  " and null both clear the target; appTracker
            // is then told the stored value, not the raw input.
            state.launchedAppId = value?.takeIf { it.isNotBlank() }
            appTracker.onTargetChanged(state.launchedAppId)
        }

    override fun launchApp(appId: String) {
        launchApp(appId, LaunchOptions())
    }

    override fun launchApp(appId: String, options: LaunchOptions) {
        // The whole sequence is timed under appLaunchMs. If lifecycle.launch throws, appTracker is
        // not notified and input is not reset.
        timings.measure("appLaunchMs") {
            lifecycle.launch(appId, options)
            appTracker.onAppLaunched(appId)
            input.reset()
        }
    }

    // Notifies appTracker and resets input before checking the agent, so both happen even when the
    // result is SdkGone and the driver is never called.
    internal fun clearDataViaSdk(appId: String, keepFiles: List<String>): DriverResult {
        appTracker.onAppLaunched(appId)
        input.reset()
        if (!agentUsable()) {
            return DriverResult.SdkGone
        }
        // The state is marked dirty before the driver clears data, so cached UI is not reused
        // afterwards.
        state.markDirty()
        return DriverResult.Done(driver.clearAppData(appId, keepFiles, hierarchy.logs))
    }

    // Does the same notification and input reset as launchApp, without going through lifecycle.
    internal fun onAppLaunched(appId: String) {
        appTracker.onAppLaunched(appId)
        input.reset()
    }

    override fun stopApp(appId: String) {
        timings.measure("appStopMs") {
            lifecycle.terminate(appId)
        }
    }

    override fun clearState(appId: String) {
        timings.measure("clearStateMs") {
            lifecycle.clearState(appId)
        }
    }

    // Timed under the same clearStateMs key as clearState, and returns whatever string lifecycle
    // gives back.
    override fun clearAppData(appId: String, paths: List<String>): String? {
        return timings.measure("clearStateMs") {
            lifecycle.clearStateKeepingFiles(appId, paths)
        }
    }

    // Input is reset only after a successful install; unlike launchApp, appTracker is not
    // notified.
    override fun installApp(path: String) {
        timings.measure("appInstallMs") {
            lifecycle.install(path)
            input.reset()
        }
    }

    // Not timed, unlike install and the other lifecycle calls.
    override fun uninstallApp(appId: String) {
        lifecycle.uninstall(appId)
    }

    override fun tapAt(point: DeviceCommand) {
        input.tapAt(point)
    }

    override fun tapOn(selector: ElementSelector) {
        input.tapOn(selector)
    }

    override fun longPressAt(point: DeviceCommand, durationMs: Long?) {
        input.longPressAt(point, durationMs)
    }

    override fun doubleTapAt(point: DeviceCommand) {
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

    // The handler is passed through unchanged, including null.
    override fun setInterruptionHandler(handler: InterruptionHandler?) {
        state.interruptions.register(handler)
    }

    override fun hideKeyboard() {
        input.hideKeyboard()
    }

    override fun swipeOn(selector: ElementSelector?, direction: DragOptions?) {
        input.swipeOn(selector, direction)
    }

    override fun swipe(direction: DragOptions?) {
        input.swipe(direction)
    }

    override fun swipeOn(selector: ElementSelector?, direction: DragOptions?, durationMs: Long?) {
        input.swipeOn(selector, direction, durationMs)
    }

    override fun scrollUntilVisible(
        target: ElementSelector,
        container: ElementSelector?,
        direction: DragOptions?,
        maxSwipes: Int?,
        timeoutMs: Long?,
    ) {
        scrollUntilVisible(target, container, direction, maxSwipes, timeoutMs, null, null)
    }

    override fun scrollUntilVisible(
        target: ElementSelector,
        container: ElementSelector?,
        direction: DragOptions?,
        maxSwipes: Int?,
        timeoutMs: Long?,
        label: String?,
        durationMs: Long?,
    ) {
        input.scrollUntilVisible(target, container, direction, maxSwipes, timeoutMs, durationMs)
    }

    override fun zoomIn(point: DeviceCommand?) {
        input.zoom(true, point)
    }

    override fun zoomOut(point: DeviceCommand?) {
        input.zoom(false, point)
    }

    override fun swipe(from: DeviceCommand, to: DeviceCommand, durationMs: Long?, waitToSettle: Boolean) {
        input.swipe(from, to, durationMs, waitToSettle)
    }

    override fun swipe(start: DeviceCommand, direction: DragOptions, durationMs: Long?, waitToSettle: Boolean) {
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

    // floorMod normalizes first: -270 and 450 both become 90, so they map to "landscape", and 360
    // maps to "portrait". Other angles keep their raw value, so -90 becomes "-90°" and 180 becomes
    // "180°".
    override fun setOrientation(degrees: Int) {
        // IosDeviceActions knows portrait (0°) and landscape (90°), and fails for other angles with its message
        settings.setOrientation(when (Math.floorMod(degrees, 360)) { 0 -> "portrait"; 90 -> "landscape"; else -> "$degrees°" })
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
        settle.waitForAnimations()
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

    // Same result as readText; it only delegates.
    override fun getText(selector: ElementSelector): String = readText(selector)

    override fun readText(selector: ElementSelector): String = queries.readText(selector)

    override fun findElements(selector: ElementSelector): List<ElementSummary> = queries.findElements(selector)

    fun visibleElements(): List<IosWdaNode> = scanner.scan()

    // Maps the node's elementType to the registry's type name.
    fun registryKey(element: IosWdaNode): String = registry.getTypeName(element.elementType)

    // The state is marked dirty after the timeout changes, like setSettleTimeout and pause.
    override fun setIdleTimeout(timeoutMs: Long?) {
        settle.setIdleTimeout(timeoutMs)
        state.markDirty()
    }

    /** SHA-1 of the driver's page source as lowercase hex, or null when it can't be read. */
    internal fun hierarchyHash(): String? {
        // Any exception from reading the page source is caught here and becomes null. The text is
        // encoded as UTF-8, and each digest byte is formatted as two hex characters, so the result
        // has 40 characters.
        val source = runCatching { driver.pageSource(hierarchy.logs).toByteArray() }.getOrNull()
        return source?.let { bytes ->
            MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { byte -> "%02x".format(byte) }
        }
    }

    /** Sleeps for the given time, clamped to between 1 ms and one minute. */
    override fun pause(durationMs: Long) {
        // For example, 0 sleeps 1 ms and 90000 sleeps 60000 ms; the state is marked dirty
        // afterwards.
        services.sleepMs(durationMs.coerceIn(1L, 60000L))
        state.markDirty()
    }

    override fun setSettleTimeout(timeoutMs: Long?) {
        settle.setSettleTimeout(timeoutMs)
        state.markDirty()
    }

    // Unlike takeScreenshot, this call is not recorded under screenshotMs.
    fun captureScreen(): ByteArray? = capture.captureScreenshotBytes()

    override fun saveScreenshot(name: String?): String {
        return timings.measure("screenshotMs") {
            capture.captureScreenshot(name)
        }
    }

    override fun startRecording(name: String?) {
        capture.startRecording(name)
    }

    override fun stopRecording(): String? = capture.stopRecording()

    // Uses the failure screenshot path of capture, timed under the same screenshotMs key as
    // saveScreenshot.
    override fun saveScreenshotTo(path: String): String? {
        return timings.measure("screenshotMs") {
            capture.captureFailureScreenshot(path)
        }
    }

    override fun dumpHierarchy(format: String): String? = queries.dumpHierarchy(format)

    override fun takeScreenshot(): ByteArray? {
        return timings.measure("screenshotMs") {
            capture.captureScreenshotBytes()
        }
    }

    override fun displayScale(value: Int): Double = display.toPoints(value)

    override fun displaySummary(): String = display.summary()

    override fun refreshDisplay() {
        display.applyStatusBarOverride()
    }

    // Wraps the nullable strip in a list of zero or one element.
    override fun pixelsAt(x: Int, y: Int): List<UiBounds> = listOfNotNull(display.stripForScale(x, y))

    override fun screenTree(query: String): ScreenTree? = queries.readTree(query)

    override fun writeDefaults(appId: String, values: Map<String, String>) {
        settings.writeDefaults(appId, values)
    }

    // Passes the identity transform, so the URL reaches settings unchanged.
    override fun openLink(url: String): String = settings.openLink(url) { it }

    override fun openLink(url: String, transform: (String) -> String): String = settings.openLink(url, transform)

    override fun openLinkIn(url: String, appId: String): String = settings.openLinkIn(url, appId)

    override fun setLocale(locale: String) {
        settings.setLocale(locale)
    }

    override fun setLocation(latitude: Double, longitude: Double) {
        settings.setLocation(latitude, longitude)
    }

    override fun setAppearance(mode: String) {
        // Only "dark", in any case, selects darkMode; "Dark" gives darkMode, while "light", "auto"
        // or "" give lightMode.
        settings.performAction(if (mode.equals("dark", ignoreCase = true)) "darkMode" else "lightMode", emptyMap())
    }

    override fun addContact(contact: Contact) {
        settings.addContact(contact)
    }

    // Return type Nothing: unsupportedCommand does not return normally, so callers of these four
    // methods never get a value back.
    override fun deleteContacts(appId: String): Nothing {
        unsupportedCommand("deleteContacts is Android only; on a simulator, erase it (xcrun simctl erase) to clear contacts")
    }

    override fun pushFile(file: PushStep) {
        timings.measure("pushFileMs") {
            fileTransfer.pushFile(file)
        }
    }

    override fun setPermissions(appId: String, permissions: Map<String, PermissionAction>) {
        settings.setPermissions(appId, permissions)
    }

    override fun resetPermissions(appId: String) {
        settings.resetPermissions(appId)
    }

    override fun applySettings(values: Map<String, String>) {
        settings.setSystemProperties(values)
    }

    override fun readDefaults(appId: String, defaults: Map<String, String>, timeoutMs: Long): Map<String, String> =
        settings.readDefaults(appId, defaults, timeoutMs)

    override fun clearNotifications(): Nothing {
        unsupportedCommand("clearNotifications is not available through simctl")
    }

    override fun openNotifications(): Nothing {
        unsupportedCommand("openNotifications is not available through simctl")
    }

    override fun setTimeZone(request: TimezoneRequest): Nothing {
        unsupportedCommand("iOS simulators use the Mac's clock and an iPhone's can't be set: run this flow on Android. For another time zone, launch the app with launchApp().environment(TZ = \"Europe/Berlin\").")
    }

    companion object {
        /**
         * Delegates to SessionFactory; the default appTracker is built from the same deviceId and
         * simctl.
         */
        fun create(
            deviceId: String = "booted",
            simctl: DriverRequest,
            outputDir: File? = null,
            timeoutMs: Long = 10000L,
            agentMode: Platform = Platform.DEFAULT,
            appTracker: Runner = SimulatorRunnerHandle(deviceId, simctl),
            captureName: String? = null,
        ): SimulatorSession =
            SessionFactory.createSession(deviceId, simctl, outputDir, timeoutMs, agentMode, appTracker, captureName)

        /**
         * Here simctl is used only to build the default config; there is no agentMode parameter.
         */
        fun create(
            deviceId: String,
            simctl: DriverRequest,
            outputDir: File? = null,
            timeoutMs: Long = 10000L,
            config: IosWdaRunnerHandle = IosWdaRunnerHandle(deviceId, simctl),
            captureName: String? = null,
        ): SimulatorSession = SessionFactory.createDeviceSession(deviceId, outputDir, timeoutMs, config, captureName)

        /**
         * Calls the default allocator's allocate on each call.
         */
        fun defaultAgentPort(): Int = PortAllocator.getDefault().allocate()
    }
}
