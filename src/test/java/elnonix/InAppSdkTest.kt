/*
 * Exercises the in-app SDK path against stub tools and stub apps. Sessions built by SessionFactory
 * install and launch apps through simctl, hand each app an SDK port and pairing token, and send
 * steps to the SDK. When the SDK doesn't answer, they fall back to a Driver on port 23032. An
 * SdkPairingRegistry passed between sessions remembers apps that fell back. Probes, port
 * discovery, the port allocator and the remembered fallback are also checked on their own, with
 * StubEnv.reset before each test and the Driver shut down after it.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import java.net.ServerSocket
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The in-app SDK path (launch, probing, ports) and its fallback to the Driver, against stubs/ (ports 2303x). */
class InAppSdkTest {
    private val plainApp = "com.elnonix.plain"
    /**
     * The pairing token the tests expect in the launched app's environment and in requests that
     * reach the SDK.
     */
    private val token = PairingTokenService.pairingTokenFor(StubEnv.SIMULATOR)
    /**
     * One run ticket, begun once, shared by every session and Driver handle this test builds.
     */
    private val request = DriverRequest.Run(ActiveRunState.create().begin())
    /**
     * Hands out the runner slot the Driver uses, and is what stopDriver shuts down after each
     * test.
     */
    private val runners = SimulatorRunnerRegistry()

    /** A Driver of this test's own on port 23032, built from the placeholder source by the xcodebuild stand-in. */
    private val driver: WdaStarter by lazy {
        // Built on first access through the lazy delegate, which happens in the first session()
        // call, because session() passes it as startWda.
        val config = SimulatorConfig(
            url = "http://localhost:23032",
            dataDir = File(StubEnv.state, "driver"),
            driverSourceDir = File(StubEnv.root, "stubs/driver/ios/src/iosWdaRunner"),
        )
        // Taking the slot from runners ties this handle to the registry that stopDriver later
        // lists and shuts down.
        val handle = SimulatorRunnerHandle(StubEnv.SIMULATOR, request, runners.slotFor(config))
        WdaStarter(
            handle,
            WdaHttpBridge({ "http://localhost:23032" }, deviceUdid = StubEnv.SIMULATOR,
                clientConfig = ClientConfig(StubEnv.SIMULATOR, handle, startRunner = false)),
        )
    }

    @BeforeEach
    fun reset() = StubEnv.reset()

    /** Ends the Driver this test started, so that the build leaves none running. */
    @AfterEach
    fun stopDriver() = runners.shutdownAndList().forEach { it.stopDriver(it.detach(), System.nanoTime() + 5_000_000_000) }

    /**
     * Every session shares the same device, run request and Driver; warnings collects each log
     * line, and passing the same registry to two sessions lets the second see what the first
     * remembered.
     */
    private fun session(
        port: Int,
        warnings: MutableList<String>,
        registry: SdkPairingRegistry = SdkPairingRegistry(),
        setting: InAppSdkAutoFallback.Setting = InAppSdkAutoFallback.Setting.default,
    ) = SessionFactory.createSessionWithOptions(
        udid = StubEnv.SIMULATOR, request = request, file = null, timeoutMs = 5000, port = port, startWda = driver,
        log = { warnings += it }, fallbackSetting = setting, sdkRegistry = registry,
    )

    /**
     * Installs a prebuilt stub bundle from stubs/apps, such as PlainApp, which the tests use as an
     * app with nothing listening on its SDK port.
     */
    private fun install(app: String) = simctl("install", StubEnv.SIMULATOR, File(StubEnv.root, "stubs/apps/$app.app").path)

    /** Launches [app] the way a test set-up or another tool would: straight through simctl. */
    private fun launch(app: String, port: Int, sdkToken: String = token) =
        simctl("launch", "--terminate-running-process", StubEnv.SIMULATOR, app,
            env = mapOf("SIMCTL_CHILD_ELNONIX_SDK_PORT" to "$port", "SIMCTL_CHILD_ELNONIX_SDK_TOKEN" to sdkToken))

    /**
     * Runs xcrun simctl with the given arguments and extra environment, then waits for it to exit.
     */
    private fun simctl(vararg args: String, env: Map<String, String> = emptyMap()) {
        val process = ProcessBuilder(listOf("xcrun", "simctl") + args).redirectErrorStream(true)
            .apply { environment().putAll(env) }.start()
        // redirectErrorStream merges stderr into stdout, so a non-zero exit fails the check with
        // all of the tool's output as the message.
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
    }

    /**
     * Reads a string field of a stub log entry, or null when the key is absent.
     */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

    @Test
    fun launchAppHandsTheAppItsSdkPortAndTokenAndStepsReachTheSdk() {
        val warnings = mutableListOf<String>()
        // The port picked for the agent; it is later checked to lie inside
        // PortAllocator.portRange.
        val port = SimulatorSession.defaultAgentPort()
        val session = session(port, warnings)
        session.installApp(StubEnv.sampleApp.path)

        // Launch options add environment and arguments on top of the SDK port and token the
        // session supplies itself.
        session.launchApp(StubEnv.SAMPLE_APP_ID, LaunchOptions(environment = mapOf("MODE" to "demo"), arguments = listOf("-seed")))
        session.tapOn(ElementSelector(text = "Sign in"))

        assertTrue(port in PortAllocator.portRange)
        // Picks the one logged command whose second argv element is launch; single fails the test
        // if there is none or more than one.
        val launch = StubEnv.log().single { it["argv"]?.jsonArray?.getOrNull(1)?.jsonPrimitive?.content == "launch" }
        // Launch arguments come after everything else on the command line.
        assertEquals("-seed", launch["argv"]!!.jsonArray.last().jsonPrimitive.content)
        val env = launch["env"]!!.jsonObject
        assertEquals("$port", env.text("SIMCTL_CHILD_ELNONIX_SDK_PORT"))
        assertEquals(token, env.text("SIMCTL_CHILD_ELNONIX_SDK_TOKEN"))
        // User environment gets the same SIMCTL_CHILD_ prefix as the SDK variables.
        assertEquals("demo", env.text("SIMCTL_CHILD_MODE"))
        val touch = StubEnv.requests("/touch").single()
        // The stub records where each touch went; src sdk with this port and token shows the tap
        // reached the in-app SDK.
        assertEquals(listOf("sdk", "$port", token), listOf(touch.text("src"), touch.text("port"), touch.text("token")))
        assertEquals("Signed in", session.readText(ElementSelector(identifier = "status")))
        // No warning and no Driver traffic at all mean no fallback happened.
        assertEquals(emptyList<String>(), warnings)
        assertTrue(StubEnv.log().none { it.text("src") == "driver" })
    }

    @Test
    fun sdkThatNeverAnswersFallsBackToTheDriverWarningOnceAndIsRememberedForTheApp() {
        val registry = SdkPairingRegistry()
        val warnings = mutableListOf<String>()
        val session = session(23031, warnings, registry)
        install("PlainApp")

        // The plain app's SDK never answers, so this launch waits out the SDK and then switches to
        // the Driver.
        session.launchApp(plainApp)
        assertEquals("Plain App", session.readText(ElementSelector(identifier = "title")))
        // A second launch in the same session adds no warning, hence the count of one below.
        session.launchApp(plainApp)

        assertEquals(1, warnings.size)
        assertTrue(warnings[0].startsWith("⚠️ The in-app SDK in $plainApp didn't answer, so this run uses the XCUITest runner (Driver)"))
        // The reason names the 15 s wait after launch.
        assertTrue(warnings[0].endsWith("Reason: it didn't answer within 15 s of launch"), warnings[0])
        // Every hierarchy read came from the Driver, none from the SDK.
        assertTrue(StubEnv.requests("/viewHierarchy").all { it.text("src") == "driver" })

        // A later session on the same device and app falls back at once, without waiting out the SDK.
        val later = mutableListOf<String>()
        // The later session must finish in under 8 s, well below the 15 s launch wait, which shows
        // the shared registry let it skip the SDK.
        val started = System.currentTimeMillis()
        session(23031, later, registry).launchApp(plainApp)
        assertTrue(System.currentTimeMillis() - started < 8_000)
        assertTrue(later.single().endsWith("Reason: it didn't answer when this app was run earlier (a reinstall or a Dev Scenario restart checks again)"))
    }

    @Test
    fun stepsOnAnAppWithoutSdkFailWhenAutoFallbackIsOffAndMoveToTheDriverWhenOn() {
        install("PlainApp")
        // The app runs with port 23033, where nothing listens, before either session exists;
        // neither session launches it.
        launch(plainApp, 23033)
        val unreachable = "$plainApp is running on ${StubEnv.SIMULATOR}, but nothing listens on its in-app SDK port 23033"

        // With fallback DISABLED, a step fails outright with the unreachable message instead of
        // switching to the Driver.
        val off = session(23033, mutableListOf(), setting = InAppSdkAutoFallback.Setting.DISABLED)
        // Setting targetApp names the running app without a launchApp call.
        off.targetApp = plainApp
        val error = assertThrows<E2eExecutionException> { off.readText(ElementSelector(identifier = "title")) }
        assertTrue(error.message!!.startsWith(unreachable), error.message)

        val registry = SdkPairingRegistry()
        val warnings = mutableListOf<String>()
        val on = session(23033, warnings, registry)
        on.targetApp = plainApp
        // With the default setting, the same read succeeds through the Driver, and the single
        // warning carries the unreachable text as its reason.
        assertEquals("Plain App", on.readText(ElementSelector(identifier = "title")))
        assertTrue(warnings.single().contains("Reason: $unreachable"), warnings.single())
        // The fallback was remembered: verify passes when given the app's current container stamp
        // as read through simctl.
        assertTrue(registry.verify(StubEnv.SIMULATOR, plainApp) { SdkPairingRegistry.appContainerStamp(SimctlRunner, StubEnv.SIMULATOR, plainApp) })
    }

    @Test
    fun probesTellLiveForeignSilentAndAbsentSdksApart() {
        install("PlainApp")
        simctl("install", StubEnv.SIMULATOR, StubEnv.sampleApp.path)
        val discovery = InAppSdkPortDiscovery(sdkToken = token)
        // Probes the base URL with an optional token and classifies the answer against the
        // expected app, giving a ReadinessState.
        fun state(port: Int, app: String?, sdkToken: String? = token) =
            ProbeStateMapper.classify(SdkProbe.request("http://127.0.0.1:$port", sdkToken), app)

        // Absent: the app runs, but nothing listens on its SDK port.
        launch(plainApp, 23034)
        // NotListening carries the port; NotRunning just below comes from the sample app not being
        // launched yet.
        assertEquals(PortScanResult.NotListening(23034), discovery.discover(StubEnv.SIMULATOR, plainApp))
        assertEquals(ReadinessState.NOTHING_LISTENING, state(23034, plainApp))
        assertTrue(SdkProbe.diagnose("http://127.0.0.1:23034", token, plainApp)!!.contains("(NOTHING_LISTENING)"))
        assertEquals(PortScanResult.NotRunning, discovery.discover(StubEnv.SIMULATOR, StubEnv.SAMPLE_APP_ID))

        // Live: the sample app's SDK answers with its identity and the right token only.
        launch(StubEnv.SAMPLE_APP_ID, 23035)
        // Only the right token gives READY; any other token gets UNAUTHORIZED from the same live
        // SDK, and pingSdk agrees.
        assertEquals(ReadinessState.READY, state(23035, StubEnv.SAMPLE_APP_ID))
        assertEquals(ReadinessState.UNAUTHORIZED, state(23035, StubEnv.SAMPLE_APP_ID, "other-token"))
        assertTrue(pingSdk(23035, StubEnv.SAMPLE_APP_ID, token))
        assertFalse(pingSdk(23035, StubEnv.SAMPLE_APP_ID, "other-token"))
        assertEquals(PortScanResult.Found(23035, StubEnv.SAMPLE_APP_ID), discovery.discover(StubEnv.SIMULATOR, StubEnv.SAMPLE_APP_ID))
        assertEquals(PortScanResult.Found(23035, StubEnv.SAMPLE_APP_ID), discovery.discoverBundle(StubEnv.SIMULATOR))

        // Foreign: another app's SDK answers on the port this app was given.
        launch(plainApp, 23035)
        assertEquals(PortScanResult.Foreign(23035, StubEnv.SAMPLE_APP_ID), discovery.discover(StubEnv.SIMULATOR, plainApp))
        // Even with tolerateUnnamed set, a reply naming another app isn't ready for this one.
        assertFalse(SdkProbe.isSdkReady("http://127.0.0.1:23035", token, plainApp, tolerateUnnamed = true))
        assertEquals(
            "Another app answers on the SDK port (FOREIGN_APP): ${StubEnv.SAMPLE_APP_ID}.",
            SdkProbe.diagnose("http://127.0.0.1:23035", token, plainApp),
        )

        // Silent: something accepts the connection but never answers.
        ServerSocket(23036).use { silent ->
            assertEquals(ReadinessState.NO_REPLY, state(silent.localPort, StubEnv.SAMPLE_APP_ID))
            // The socket bound above lets connections complete in its backlog but never reads or
            // writes, so the probe sees NO_REPLY and isSdkReady is false.
            assertFalse(SdkProbe.isSdkReady("http://127.0.0.1:23036", token, StubEnv.SAMPLE_APP_ID))
            assertTrue(SdkProbe.diagnose("http://127.0.0.1:23036", token, StubEnv.SAMPLE_APP_ID)!!.contains("(NO_REPLY)"))
        }
    }

    /** After a launch names the app, a failed request's re-probe looks that app's SDK up, not the first app that has one. */
    @Test
    fun reprobeLooksUpTheLaunchedApp() {
        // In-test discovery: discover answers 23036 for whatever bundle it's asked about, while
        // discoverBundle answers 23037 for another app, so the final port shows which one was
        // used.
        val discovery = object : PortDiscovery {
            override fun discover(udid: String, bundleId: String) = PortScanResult.Found(23036, bundleId)
            override fun discoverBundle(udid: String) = PortScanResult.Found(23037, "com.example.other")
            override fun isListening(port: Int, host: String) = false
        }
        // Starts with 23035; after the launch notice and a reprobe, start must move to 23036 with
        // the launched app's ID, not 23037.
        val sdk = InAppSdkSimulator(23035, discovery)
        sdk.onAppLaunched(StubEnv.SAMPLE_APP_ID)
        sdk.start(StubEnv.SIMULATOR)
        sdk.requestReprobe()
        sdk.start(StubEnv.SIMULATOR)
        assertEquals("http://127.0.0.1:23036" to StubEnv.SAMPLE_APP_ID, sdk.baseUrl to sdk.getProcessName())
    }

    @Test
    fun portAllocatorSkipsPortsInUseAndReportsAFullRange() {
        // A port 300 into the range, held by the ServerSocket below, so an allocator starting
        // there must skip to the next one.
        val first = PortAllocator.portRange.first + 300
        ServerSocket(first).use {
            assertEquals(first + 1, PortAllocator(start = first).allocate())
        }
        // A predicate that reports no port free makes every candidate fail, so allocate throws.
        val error = assertThrows<E2eExecutionException> { PortAllocator({ false }).allocate() }
        // The message spans 27756–28255, which is 500 ports.
        assertTrue(error.message!!.startsWith("No free in-app SDK port on this Mac: every port in 27756–28255 is in use."))
    }

    @Test
    fun rememberedFallbackIsDroppedWhenTheAppWasReinstalledOrItsSdkAnswersAgain() {
        val registry = SdkPairingRegistry()
        val warnings = mutableListOf<String>()
        var stamp = "install-1"
        // The stamp lambda reads the mutable stamp, so changing it simulates a reinstall; warnings
        // stays empty because resolveCached reports nothing.
        val fallback = InAppSdkAutoFallback(InAppSdkAutoFallback.Setting.default, "dev", registry, { stamp }, reporter = { warnings += it })

        // Nothing is registered yet, so there's no remembered fallback to use.
        assertFalse(fallback.resolveCached("app") { false })
        registry.register("dev", "app", "install-1")
        // The probe lambda answers true, meaning the SDK answers again, so the remembered fallback
        // is not used and the entry is dropped, as verify shows next.
        assertFalse(fallback.resolveCached("app") { true })
        // The stamp is still install-1, so this false comes from the entry having been removed.
        assertFalse(registry.verify("dev", "app") { stamp })
        registry.register("dev", "app", "install-1")
        // A changed stamp stands for a reinstall; even with the SDK silent, the remembered
        // fallback no longer applies.
        stamp = "install-2"
        assertFalse(fallback.resolveCached("app") { false })
        assertEquals(emptyList<String>(), warnings)
    }
}
