package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * One running driver process and its log. [start] launches it; [stop] tears it down.
 */
internal class WdaSession(
    private val simctl: CommandRunner,
    private val logDir: File,
    private val launcher: ProcessLauncher,
) {
    /** The driver process for this device; `null` once stopped. */
    @Volatile
    private var process: Process? = null

    /** Log of the start most recently launched for this device; kept after [stop] for diagnostics. */
    @Volatile
    var logFile: File? = null
        private set

    /**
     * Cached result of the one-time exit-output read, keyed by process, so repeated diagnostic calls
     * on a dead process do not keep re-reading the driver log. A `null` result is cached as well.
     */
    @Volatile
    private var lastExitOutput: Pair<Process, String?>? = null

    /**
     * Launches the signed driver for [udid] on [port]. Returns `false` when no runnable xctestrun
     * exists yet.
     */
    fun start(bundle: SimulatorRunnerBundle, udid: String, port: Int): Boolean {
        val xctestrun = bundle.xctestrun ?: return false
        if (!xctestrun.isFile) return false
        // Kills a still-running earlier driver before its reference is overwritten, so it is not
        // left orphaned.
        process?.takeIf { it.isAlive }?.let { WdaSources.killProcessTree(it) }
        // The same udid always maps to the same log file, so each start overwrites or appends to
        // that device's log.
        val log = File(logDir, "logs/wda-${WdaSources.sanitizeFileName(udid)}.log")
        // Set before launching, so diagnostics point at this start's log even if launch throws.
        logFile = log
        process = launcher.launch(bundle.productRoot, xctestrun, udid, port, log)
        return true
    }

    /** Delivers the `PORT` argument by relaunching the signed host with the selected simulator port. */
    fun launchApp(udid: String, port: Int) {
        // simctl strips the SIMCTL_CHILD_ prefix and passes PORT into the launched app's
        // environment.
        simctl.execute(
            env = mapOf("SIMCTL_CHILD_PORT" to port.toString()),
            timeout = 30.toDuration(DurationUnit.SECONDS),
            "launch",
            udid,
            "com.elnonix.ioswda.xctrunner",
        )
    }

    /**
     * Forgets the driver and kills its process tree ([WdaSources.killProcessTree]) if it is still running.
     */
    fun stop() {
        // Detaching first drops the reference even when the kill throws.
        detachProcess()?.takeIf { it.isAlive }?.let { WdaSources.killProcessTree(it) }
    }

    /** Detaches the process reference and returns it. */
    fun detachProcess(): Process? {
        val current = process
        process = null
        return current
    }

    /** Whether the driver process exists and has exited. */
    val hasExited: Boolean get() = process?.isAlive == false

    /** Xcodebuild output after a failed launch. Read once and cached, so diagnostics cannot loop on the log. */
    fun readExitOutput(): String? {
        val current = process ?: return null
        if (current.isAlive) return null
        // Identity check, so output cached for an earlier process is never returned after a
        // restart.
        lastExitOutput?.takeIf { (p, _) -> p === current }?.let { (_, out) -> return out }
        return XcodebuildStatus.describeXcodebuildExit(current, logFile).also { value -> lastExitOutput = current to value }
    }

    /** Clears a process that has already exited; a still-running session is left alone. */
    fun clearIfExited() {
        val current = process ?: return
        if (!current.isAlive) process = null
    }

    /**
     * The error to report when the driver process died before readiness, else `null` while it is
     * still running. Reports both the exit status and the tail of the log.
     */
    fun exitError(): E2eExecutionException? {
        // exitValue is only read on a dead process; on a live one it throws
        // IllegalThreadStateException.
        val proc = process?.takeUnless { it.isAlive } ?: return null
        val log = logFile
        val tail = log?.let(WdaSources::readLogTail)
        return E2eExecutionException(
            buildString {
                append("xcodebuild test-without-building exited (exit=${proc.exitValue()}) before the iOS driver became ready")
                log?.let { append(". Log: $it") }
                if (!tail.isNullOrBlank()) append("\n--- log tail ---\n").append(tail)
            },
        )
    }
}
