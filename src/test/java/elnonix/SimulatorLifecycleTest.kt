/*
 * Drives app install, launch, stop, data clearing and uninstall on the booted simulator through
 * SimulatorSession, and listing through DeviceLister and SimulatorAppLister. Results are checked
 * on disk: simulatorState reads the device's entry from state.json, and sampleData points at the
 * app's data container. The StubEnv log records each xcrun call, so a test can tell whether simctl
 * ran at all. Each test resets that state first, and the top-level helpers are internal so the
 * module's other tests can reach them.
 */
package elnonix

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

/** The port of the sample app's in-app SDK in these sessions (no other test class uses it). */
internal const val SAMPLE_APP_SDK_PORT = 23010

/** A simulator session on the booted stand-in simulator, wired by [SessionFactory], with the sample app installed. */
internal fun sampleSession(): SimulatorSession =
    SessionFactory.createSessionWithOptions(StubEnv.SIMULATOR, DriverRequest.Inspector, null, 5_000L, SAMPLE_APP_SDK_PORT)
        .also { it.installApp(StubEnv.sampleApp.path) }

/** The stand-in's record of the booted simulator (apps, processes, settings). */
internal fun simulatorState(): JsonObject =
    Json.parseToJsonElement(File(StubEnv.state, "state.json").readText())
        .jsonObject["devices"]!!.jsonObject[StubEnv.SIMULATOR]!!.jsonObject

/** The sample app's data container on the stand-in simulator. */
internal fun sampleData(): File = File(StubEnv.state, "devices/${StubEnv.SIMULATOR}/Data/${StubEnv.SAMPLE_APP_ID}")

/** App lifecycle on a simulator, and listing simulators and running apps. */
class SimulatorLifecycleTest {
    private val app = StubEnv.SAMPLE_APP_ID

    @BeforeEach
    fun reset() = StubEnv.reset()

    // Running processes keyed by bundle id, each with its env and args.
    private fun procs() = simulatorState()["procs"]!!.jsonObject

    // Each xcrun call's argv as JSON text; only the count is compared.
    private fun simctlVerbs() = StubEnv.log().filter { it["src"]?.jsonPrimitive?.content == "xcrun" }
        .map { it["argv"].toString() }

    @Test
    fun appLifecycleOnTheBootedSimulator() {
        // The alias booted resolves to the booted simulator, so the state read under
        // StubEnv.SIMULATOR below sees this session's work.
        val session = SimulatorSession.startSession(udid = "booted", request = DriverRequest.Inspector, port = SAMPLE_APP_SDK_PORT)
        session.installApp(StubEnv.sampleApp.path)
        assertTrue(app in simulatorState()["apps"]!!.jsonObject)

        session.launchApp(app, LaunchOptions(environment = mapOf("TZ" to "Europe/Berlin"), arguments = listOf("-demo")))
        val env = procs()[app]!!.jsonObject["env"]!!.jsonObject
        assertEquals("Europe/Berlin", env["TZ"]?.jsonPrimitive?.content)
        // The launch adds ELNONIX_SDK_PORT set to the session's SDK port, 23010, next to the
        // caller's TZ.
        assertEquals("$SAMPLE_APP_SDK_PORT", env["ELNONIX_SDK_PORT"]?.jsonPrimitive?.content)
        assertEquals("[\"-demo\"]", procs()[app]!!.jsonObject["args"].toString())

        session.stopApp(app)
        assertTrue(procs().isEmpty())

        File(sampleData(), "Documents/keep.txt").writeText("kept")
        File(sampleData(), "Documents/drop.txt").writeText("dropped")
        // clearAppData returns null here, and only the listed keep.txt survives in Documents.
        assertNull(session.clearAppData(app, listOf("Documents/keep.txt")))
        assertEquals(listOf("keep.txt"), File(sampleData(), "Documents").list()!!.toList())

        // clearState keeps nothing: the Documents folder stays, but keep.txt goes too.
        session.clearState(app)
        assertEquals(emptyList<String>(), File(sampleData(), "Documents").list()!!.toList())

        session.uninstallApp(app)
        assertTrue(simulatorState()["apps"]!!.jsonObject.isEmpty())
        // Uninstall drops both the app record and its data container.
        assertTrue(!sampleData().exists())
    }

    @Test
    fun listsSimulatorsAndRunningApps() {
        val lister = DeviceLister()
        // The booted simulator comes first, then the shut-down one, each with its simctl state
        // string.
        assertEquals(
            listOf(StubEnv.SIMULATOR to "Booted", StubEnv.SHUT_DOWN_SIMULATOR to "Shutdown"),
            lister.listDevices().map { it.udid to it.state },
        )
        assertEquals(listOf("iPhone 15"), lister.listBootedDevices().map { it.name })
        assertEquals(StubEnv.SIMULATOR, lister.findBootedDeviceId())

        // Before launch no app is listed; after sampleSession launches the app, it is the only one
        // listed.
        assertEquals(emptyList<String>(), SimulatorAppLister.listRunningApps(StubEnv.SIMULATOR))
        sampleSession().launchApp(app)
        assertEquals(listOf(app), SimulatorAppLister.listRunningApps(StubEnv.SIMULATOR))
    }

    @Test
    fun clearAppDataKeepsMatchingPathsAndTheContainerRecord() {
        val session = sampleSession()
        listOf("Documents/a.json", "Documents/b.txt", "Library/Preferences/p.plist", "tmp/t")
            .forEach { File(sampleData(), it).apply { parentFile.mkdirs() }.writeText(it) }

        // A glob keeps only the files it matches (a.json, not b.txt), a folder path keeps
        // everything under it, and tmp/t goes.
        assertNull(session.clearAppData(app, listOf("Documents/*.json", "Library/Preferences")))

        val left = sampleData().walk().filter { it.isFile }.map { it.relativeTo(sampleData()).path }.sorted().toList()
        // The container's metadata plist survives although no keep path names it.
        assertEquals(
            listOf(".com.apple.mobile_container_manager.metadata.plist", "Documents/a.json", "Library/Preferences/p.plist"),
            left,
        )
        // The standard sandbox folders are back after the clear.
        assertTrue(listOf("tmp", "Library/Caches", "SystemData").all { File(sampleData(), it).isDirectory })
    }

    @Test
    fun badKeepPathsAndBlankAppIdsFailBeforeAnySimctlCall() {
        val session = sampleSession()
        val before = simctlVerbs().size
        // A parent step, an absolute path, a home path and a blank path are each rejected with a
        // message naming that path.
        listOf("../outside", "/etc/hosts", "~/x", " ").forEach { keep ->
            val error = assertThrows<ge.devtool.app.e2e.engine.E2eExecutionException> { session.clearAppData(app, listOf(keep)) }
            assertTrue(error.message!!.startsWith("clearState keepFiles: '$keep'"), error.message)
        }
        assertEquals("appId must not be blank", assertThrows<IllegalArgumentException> { session.stopApp(" ") }.message)
        assertThrows<IllegalArgumentException> { session.uninstallApp("") }
        // The unchanged xcrun count shows every check above ran before any simctl call.
        assertEquals(before, simctlVerbs().size)
    }

    @Test
    fun stoppingAnAppThatIsNotRunningReportsSimctlsError() {
        // Unlike the best-effort terminates before a clear, stopApp surfaces simctl's failure.
        val error = assertThrows<IllegalStateException> { sampleSession().stopApp(app) }
        assertTrue("found nothing to terminate" in error.message!!, error.message)
    }
}
