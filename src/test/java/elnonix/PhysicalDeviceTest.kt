/*
 * Runs sessions against a stub iPhone whose tools, tunnel and app container live in the stub
 * state. The tests cover in-app SDK steps over the CoreDevice tunnel, a signed Driver built with
 * xcodebuild, file moves through devicectl, and the errors each path reports. Helpers read the
 * stub command log to check exact devicectl and xcodebuild argument lists. Each test starts from
 * StubEnv.reset with no saved team ID, and every Driver handed out by driverHandle is stopped
 * afterwards. The last two tests call DeviceTunnelResolver parsing and DevicectlSimctlBridge's
 * translation of simctl verbs directly.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import ge.devtool.app.util.ProcessOutput
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.time.Duration

/** A physical iPhone, and pushing files and app container files on it, against the stand-in iPhone of stubs/. */
class PhysicalDeviceTest {
    private val app = StubEnv.SAMPLE_APP_ID
    private val iphone = StubEnv.IPHONE
    /**
     * The stub device's container for the sample app; pushed and appended files appear under its
     * Documents folder.
     */
    private val data = File(StubEnv.state, "devices/$iphone/Data/$app")
    /**
     * Each Driver handed out by driverHandle, so stopDrivers can end its process.
     */
    private val drivers = mutableListOf<PhysicalIosDriver>()

    @TempDir
    lateinit var tmp: File

    @BeforeEach
    fun reset() {
        StubEnv.reset()
        // Removing the saved team ID makes every test start without one, which
        // driverFailsWithItsMessage relies on for its first case.
        IosTeamId.teamIdFile.delete()
    }

    @AfterEach
    fun stopDrivers() {
        // takeProcess hands over each Driver's process, which is then ended with a deadline 5 s
        // ahead on the System.nanoTime clock.
        drivers.forEach { it.terminateProcess(it.takeProcess(), System.nanoTime() + 5_000_000_000) }
    }

    /** A Driver handle on its own port, building from the placeholder Driver source into [tmp]. */
    private fun driverHandle(request: DriverRequest = DriverRequest.Inspector, port: Int = 23050, runs: ActiveRunState = ActiveRunState()) =
        DriverRegistry {
            // Each call builds a fresh registry; port and ActiveRunState are per call, so tests
            // can pick a busy port or an ended run.
            DriverConfig(baseDir = tmp, port = port, driverSourceDir = File(StubEnv.root, "stubs/driver/ios/src/iosWdaRunner"), activeRunState = runs)
        }.driverFor(iphone).also { drivers += it }.let { IosWdaRunnerHandle(iphone, request, it) }

    /**
     * Returns the argv of every logged command whose src matches, skipping log entries without
     * argv.
     */
    private fun argv(src: String): List<List<String>> = StubEnv.log()
        .filter { it["src"]?.jsonPrimitive?.content == src && it["argv"] != null }
        .map { entry -> (entry["argv"] as JsonArray).map { it.jsonPrimitive.content } }

    /**
     * Matches the verb against the first four argv items joined by spaces; for example, devicectl
     * device process terminate contains process terminate.
     */
    private fun devicectl(verb: String) = argv("xcrun").filter { it.take(4).joinToString(" ").contains(verb) }

    /**
     * Rewrites the stub's tunnel state in place; it relies on state.json holding the exact text
     * "tunnelState": "connected", otherwise the file is written back unchanged.
     */
    private fun setTunnel(state: String) {
        val file = File(StubEnv.state, "state.json")
        file.writeText(file.readText().replace("\"tunnelState\": \"connected\"", "\"tunnelState\": \"$state\""))
    }

    @Test
    fun inAppSdkSessionRunsThroughTheTunnel() {
        // The steps below reach the in-app SDK through the tunnel, as the /touch check shows.
        val session = SimulatorSession.startLocalSession(iphone, DriverRequest.Inspector)
        session.installApp(StubEnv.sampleApp.path)
        session.launchApp(app, LaunchOptions(environment = mapOf("MODE" to "demo"), arguments = listOf("-seed")))
        session.tapOn(ElementSelector(identifier = "loginButton"))
        assertEquals("Signed in", session.readText(ElementSelector(identifier = "status")))
        val launch = StubEnv.log().first { it["argv"].toString().contains("\"launch\"") }
        // simctl launch becomes devicectl process launch, with --terminate-existing in place of
        // --terminate-running-process and app arguments after --.
        assertEquals(
            listOf("devicectl", "device", "process", "launch", "--device", iphone, "--terminate-existing", app, "--", "-seed"),
            argv("xcrun").first { "launch" in it },
        )
        // User environment reaches devicectl with the DEVICECTL_CHILD_ prefix.
        assertTrue(launch["env"].toString().contains("\"DEVICECTL_CHILD_MODE\":\"demo\""))
        // Exactly one touch went to the SDK, on port 7756.
        assertEquals(1, StubEnv.requests("/touch").count { it["src"]?.jsonPrimitive?.content == "sdk" && it["port"].toString() == "7756" })

        session.stopApp(app)
        session.uninstallApp(app)
        // stopApp issued one devicectl terminate, and uninstall removed the app's container from
        // the stub state.
        assertEquals(1, devicectl("process terminate").size)
        assertEquals(listOf("devicectl", "device", "uninstall", "app", "--device", iphone, app), devicectl("uninstall").single())
        assertFalse(data.exists())
        val error = assertThrows<E2eUnsupportedCommandException> { session.setLocation(41.7, 44.8) }
        assertTrue(error.message!!.contains("setLocation cannot spoof GPS"), error.message)
    }

    @Test
    fun driverSessionBuildsSignedRunnerOnceAndWaitsForIt() {
        // Saved before the handle exists; the build arguments below must carry it.
        IosTeamId.writeTeamId("ABCDE12345")
        val handle = driverHandle()
        val session = SessionFactory.createDeviceSession(iphone, null, 10_000, handle, null)
        session.installApp(StubEnv.sampleApp.path)
        session.launchApp(app)
        session.tapOn(ElementSelector(identifier = "loginButton"))
        assertEquals("Signed in", session.readText(ElementSelector(identifier = "status")))

        val build = argv("xcodebuild").single { "build-for-testing" in it }
        // The runner is built for iphoneos with automatic signing under the saved team.
        assertTrue(build.containsAll(listOf("iphoneos", "DEVELOPMENT_TEAM=ABCDE12345", "CODE_SIGN_STYLE=Automatic")), "$build")
        val run = argv("xcodebuild").single { "test-without-building" in it }
        // The test run targets this device by UDID.
        assertTrue("platform=iOS,id=$iphone" in run, "$run")
        assertEquals("http://127.0.0.2:23050", handle.currentBaseUrl)
        assertTrue(StubEnv.requests("/touch").single()["src"].toString().contains("driver"))

        handle.refresh() // a restart reuses the runner built for this team and source
        // Counts cover the whole test: build-for-testing still ran once, while
        // test-without-building has now run twice.
        assertEquals(1, argv("xcodebuild").count { "build-for-testing" in it })
        assertEquals(2, argv("xcodebuild").count { "test-without-building" in it })
    }

    @Test
    fun driverFailsWithItsMessage() {
        // With no team ID saved, start fails naming the missing Apple Developer Team ID before any
        // xcodebuild command runs.
        val noTeam = assertThrows<E2eExecutionException> { driverHandle().start(iphone) }
        assertTrue(noTeam.message!!.contains("Apple Developer Team ID"), noTeam.message)
        assertTrue(argv("xcodebuild").isEmpty())

        val runs = ActiveRunState()
        // begin followed by end gives a ticket for a run that has already finished, so a Run
        // request with it fails with has ended.
        val ticket = runs.begin().also(runs::end)
        val ended = assertThrows<E2eExecutionException> { driverHandle(DriverRequest.Run(ticket), runs = runs).start(iphone) }
        assertTrue(ended.message!!.contains("has ended"), ended.message)

        IosTeamId.writeTeamId("ABCDE12345")
        ServerSocket(23051, 1, InetAddress.getByName("127.0.0.2")).use {
            val exited = assertThrows<E2eExecutionException> { driverHandle(port = 23051).start(iphone) }
            assertTrue(exited.message!!.contains("test-without-building exited (exit=65)"), exited.message)
        }
    }

    @Test
    fun tunnelThatIsDownStopsSteps() {
        // The stub device now reports a disconnected tunnel.
        setTunnel("disconnected")
        val session = SimulatorSession.startLocalSession(iphone, DriverRequest.Inspector)
        val sdk = assertThrows<E2eExecutionException> { session.tapOn(ElementSelector(text = "Help")) }
        assertTrue(sdk.message!!.contains("CoreDevice tunnel for $iphone is not connected"), sdk.message)
        // The Driver path fails with exactly the same tunnel message as the SDK path.
        val driver = assertThrows<E2eExecutionException> { driverHandle().start(iphone) }
        assertEquals(sdk.message, driver.message)
    }

    @Test
    fun filesMoveThroughDevicectl() {
        val session = SimulatorSession.startLocalSession(iphone, DriverRequest.Inspector)
        session.installApp(StubEnv.sampleApp.path)
        val source = File(tmp, "report.txt").apply { writeText("quarterly") }
        // pushFile copies the file into the app's Documents, where it shows up in the stub
        // container.
        session.pushFile(PushStep(source.path, appId = app))
        assertEquals("quarterly", File(data, "Documents/report.txt").readText())

        val files = session.toolkit
        // Each append adds its text plus a newline, so two appends give one, newline, two,
        // newline.
        files.appendFile(app, AppContainer.FILES, "notes/a.txt", "one")
        files.appendFile(app, AppContainer.FILES, "notes/a.txt", "two")
        assertEquals("one\ntwo\n", File(data, "Documents/notes/a.txt").readText())
        assertEquals("one\ntwo\n", files.readFile(app, AppContainer.FILES, "notes/a.txt"))
        // The same path in the cache container gives null rather than an error.
        assertNull(files.readFile(app, AppContainer.CACHE, "notes/a.txt"))
        // Paths are relative to Documents and include the nested notes/a.txt; sorted because
        // listing order isn't asserted.
        assertEquals(listOf("notes/a.txt", "report.txt"), files.listFiles(app, AppContainer.FILES).map { it.relPath }.sorted())
        // The DATA listing leaves out the container's metadata.plist.
        assertTrue(files.listFiles(app, AppContainer.DATA).none { it.relPath.endsWith("metadata.plist") })
        // Reads and listings went through devicectl copy from and info files.
        assertTrue(devicectl("copy from").isNotEmpty() && devicectl("info files").isNotEmpty())
        // Delete throws as unsupported and the file stays in place.
        val delete = assertThrows<E2eUnsupportedCommandException> { files.deleteFile(app, AppContainer.FILES, "notes/a.txt") }
        assertTrue(delete.message!!.contains("devicectl can't delete"))
        assertTrue(File(data, "Documents/notes/a.txt").exists())
    }

    @Test
    fun fileErrorsNameTheCause() {
        val session = SimulatorSession.startLocalSession(iphone, DriverRequest.Inspector)
        // Writing fails with a message naming the path and app and pointing at development
        // signing.
        val write = assertThrows<E2eExecutionException> { session.toolkit.writeFile(app, AppContainer.FILES, "a.txt", "x") }
        assertTrue(write.message!!.startsWith("Couldn't write 'a.txt' of $app") && write.message!!.contains("development-signed"), write.message)
        // Copying the bundle's Info.plist fails with a message naming the file and the target
        // folder.
        val push = assertThrows<E2eExecutionException> { session.pushFile(PushStep(StubEnv.sampleApp.path + "/Info.plist", appId = app)) }
        assertTrue(push.message!!.startsWith("pushFile could not copy Info.plist into $app's Documents"), push.message)
        val locked = assertThrows<E2eExecutionException> {
            // The container's own metadata file is refused as the system's record.
            session.toolkit.writeFile(app, AppContainer.DATA, ".com.apple.mobile_container_manager.metadata.plist", "x")
        }
        assertTrue(locked.message!!.contains("system's record"), locked.message)
        // Listing the EXTERNAL container throws on this device.
        assertThrows<E2eExecutionException> { session.toolkit.listFiles(app, AppContainer.EXTERNAL) }
    }

    @Test
    fun tunnelAddressIsParsedFromDevicectl() {
        val resolver = DeviceTunnelResolver()
        // Builds one device entry; passing a null address leaves out tunnelIPAddress.
        fun device(state: String, address: String? = "fd00::1") = """{"identifier":"C0DE-0001","hardwareProperties":{"udid":"0000-ABC"},""" +
            """"connectionProperties":{"tunnelState":"$state"${address?.let { ",\"tunnelIPAddress\":\"$it\"" } ?: ""}}}"""
        fun list(vararg devices: String) = """{"result":{"devices":[${devices.joinToString()}]}}"""
        // The UDID matches ignoring case and hyphens: 0000abc finds hardware UDID 0000-ABC.
        assertEquals("fd00::1", resolver.parseTunnelAddress(list(device("connected")), "0000abc"))
        // The identifier field matches the same way: c0de0001 finds C0DE-0001.
        assertEquals("fd00::1", resolver.parseTunnelAddress(list(device("connected")), "c0de0001"))
        // A tunnel that isn't connected, a missing address, another UDID or unparseable text all
        // give null.
        assertNull(resolver.parseTunnelAddress(list(device("disconnected")), "0000-ABC"))
        assertNull(resolver.parseTunnelAddress(list(device("connected", null)), "0000-ABC"))
        assertNull(resolver.parseTunnelAddress(list(device("connected")), "0000-ABD"))
        assertNull(resolver.parseTunnelAddress("not json", "0000-ABC"))
        // IPv6 addresses are bracketed in URLs.
        assertEquals("http://[fd00::1]:7756", HostUrl.buildUrl("fd00::1", 7756))
        // The stub devicectl resolves this UDID to 127.0.0.2.
        assertEquals("127.0.0.2", resolver.transform("c0de0000-1111-4222-8333-444455556666"))
        // A devicectl runner that throws makes transform give null instead of failing.
        assertNull(DeviceTunnelResolver(runner = { _, _, _ -> error("devicectl missing") }).transform(iphone))
    }

    @Test
    fun devicectlArgumentsAreBuiltFromSimctlVerbs() {
        val calls = mutableListOf<Pair<List<String>, Map<String, String>>>()
        var exit = 0
        // An in-test executor records each call and answers the processes query with a single
        // process, pid 812 for com.shop; exit sets the code every call returns.
        val bridge = DevicectlSimctlBridge(object : DevicectlSimctlBridge.ProcessExecutor {
            override fun run(args: List<String>, env: Map<String, String>, timeout: Duration): ProcessOutput {
                calls += args to env
                val out = if ("processes" in args) """{"result":{"runningProcesses":[{"processIdentifier":812,""" +
                    """"executable":"file:///private/var/containers/Bundle/Application/X/Shop.app/Shop","bundleIdentifier":"com.shop"}]}}""" else ""
                return ProcessOutput(exit, out, "")
            }
        })
        val dev = "DEV-1"
        val env = mapOf("SIMCTL_CHILD_TZ" to "UTC", "OTHER" to "1")
        bridge.execute(env, Duration.parse("5s"), "launch", "--terminate-running-process", dev, "com.shop", "-a", "b")
        assertEquals(
            listOf("xcrun", "devicectl", "device", "process", "launch", "--device", dev, "--terminate-existing", "com.shop", "--", "-a", "b"),
            calls[0].first,
        )
        // SIMCTL_CHILD_ keys become DEVICECTL_CHILD_ keys, and other keys pass unchanged.
        assertEquals(mapOf("DEVICECTL_CHILD_TZ" to "UTC", "OTHER" to "1"), calls[0].second)
        // Here --terminate-running-process comes after the UDID, which is rejected with
        // IllegalArgumentException.
        assertThrows<IllegalArgumentException> { bridge.execute("launch", dev, "--terminate-running-process", "com.shop") }

        bridge.execute("terminate", dev, "com.shop")
        // terminate looks up the app's pid, 812, in the process list and terminates by pid;
        // drop(3) skips xcrun devicectl device.
        assertEquals(listOf("process", "terminate", "--device", dev, "--pid", "812"), calls.last().first.drop(3))
        calls.clear()
        bridge.execute("terminate", dev, "com.other")
        assertTrue(calls.none { "terminate" in it.first }) // not running: nothing to terminate

        // An empty subdirectory leaves out --subdirectory, and the listing is asked for as JSON on
        // stdout.
        bridge.execute("list_app_files", dev, "com.shop", "")
        assertFalse("--subdirectory" in calls.last().first)
        assertEquals(listOf("--quiet", "--json-output", "-"), calls.last().first.takeLast(3))
        bridge.execute("push_app_document", dev, "com.shop", "/tmp/a", "Documents/a")
        // Pushing uses the same arguments that buildCopyToArgs produces.
        assertEquals(bridge.buildCopyToArgs(dev, "com.shop", "/tmp/a", "Documents/a"), calls.last().first)

        // Privacy grants throw as unsupported, and the message points to tap("Allow") instead.
        val privacy = assertThrows<E2eUnsupportedCommandException> { bridge.execute("privacy", dev, "grant", "camera", "com.shop") }
        assertTrue(privacy.message!!.contains("tap(\"Allow\")"), privacy.message)
        // Other verbs, such as boot, throw as unsupported with a message about real hardware.
        val other = assertThrows<E2eUnsupportedCommandException> { bridge.execute("boot", dev) }
        assertTrue(other.message!!.endsWith("outside Xcode for real hardware."), other.message)

        exit = 3
        // A non-zero exit throws IllegalStateException naming the full command and the exit code,
        // here 3.
        val failed = assertThrows<IllegalStateException> { bridge.execute("install", dev, "/tmp/Shop.app") }
        assertEquals("xcrun devicectl device install app --device $dev /tmp/Shop.app failed with exit 3", failed.message)
    }
}
