package elnonix

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File

/** The stand-ins of stubs/ (see README): their seed devices, a reset, and their command and request log. */
object StubEnv {
    const val SIMULATOR = "5C0FFEE0-0000-4000-8000-000000000001"
    const val SHUT_DOWN_SIMULATOR = "5C0FFEE0-0000-4000-8000-000000000002"
    const val IPHONE = "00008110-000A1B2C3D4E5F60"
    const val SAMPLE_APP_ID = "com.elnonix.sample"

    /**
     * Walks up from the working directory to the first folder holding stubs/bin. It throws
     * NoSuchElementException if no such folder exists.
     */
    val root: File = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/bin").isDirectory }
    val sampleApp: File = File(root, "stubs/apps/SampleApp.app")
    val runnerApp: File = File(root, "stubs/runner/ElnoNixDriver-Runner.app")
    val state: File = File(System.getenv("ELNONIX_STUB_STATE") ?: "/tmp/elnonix-stub-state")

    /**
     * Resets the stand-ins to their seed and makes the module take this host for a Mac. `os.name` is set after the
     * JDK's socket classes are loaded: set on the command line, it breaks sockets on Linux.
     */
    fun reset() {
        // The channel is opened only to load the socket classes before os.name changes, and is
        // closed at once.
        java.nio.channels.SocketChannel.open().close()
        System.setProperty("os.name", "Mac OS X")
        val process = ProcessBuilder(File(root, "stubs/bin/stub-reset").path).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
    }

    /** Every command and request the stand-ins saw since the last [reset], oldest first. */
    fun log(): List<JsonObject> =
        File(state, "log.jsonl").takeIf { it.exists() }?.readLines().orEmpty()
            .filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }

    /** The log entries of requests to the device-side servers for [path]. */
    fun requests(path: String): List<JsonObject> = log().filter { it["path"]?.toString()?.trim('"') == path }

    /**
     * A session on the stand-in simulator with the sample app launched, whose Driver is built from the placeholder
     * source into [dir] and served on [driverPort]; the in-app SDK gets [sdkPort].
     */
    fun driverSession(dir: File, driverPort: Int, sdkPort: Int, timeoutMs: Long, attach: Boolean = false): SimulatorSession {
        // Each session gets its own run state, and begin() yields the run passed in
        // DriverRequest.Run.
        val runs = ActiveRunState()
        val config = SimulatorConfig(
            url = "http://localhost:$driverPort", dataDir = dir, sdkDir = File(dir, "sdk"), activeRunState = runs,
            driverSourceDir = File(root, "stubs/driver/ios/src/iosWdaRunner"),
        )
        // Every runner lookup resolves to this one config, which points at the placeholder Driver
        // source.
        val session = SessionFactory.createSessionWithOptions(
            SIMULATOR, DriverRequest.Run(runs.begin()), dir, timeoutMs, sdkPort,
            sessions = SessionRegistry(SimulatorRunnerRegistry { config }), startDeveloperToolAndAttach = attach,
        )
        session.installApp(sampleApp.path)
        session.launchApp(SAMPLE_APP_ID)
        return session
    }
}
