package elnonix

import ge.devtool.app.util.ProcessRunner
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A long-lived iOS USB tunnel kept open by `devicectl notification observe`.
 *
 * The process is started once, kept alive while [runTunnel] suspends, and then
 * torn down together with every process it spawned, also on JVM shutdown.
 */
internal class TunnelHolder(
    private val launcher: ProcessLauncher = DefaultProcessLauncher,
) {
    /** Spawns the long-lived USB tunnel process. */
    fun interface ProcessLauncher {
        fun start(command: List<String>): Process
    }

    /**
     * Launches the tunnel for [deviceId] and suspends until it exits, waiting
     * interruptibly on [Dispatchers.IO] so that cancellation unblocks the wait.
     * The whole process tree is torn down afterwards in every case.
     *
     * @return the exit code of the keep-alive process.
     */
    suspend fun runTunnel(deviceId: String): Int {
        val process = launcher.start(buildCommand(deviceId))
        // The process is registered before the wait, so the shutdown hook can still kill it if the
        // JVM exits mid-wait.
        activeProcesses[process] = Unit
        try {
            // Cancellation interrupts the blocked waitFor, which surfaces as
            // CancellationException; the finally block still runs.
            return runInterruptible(Dispatchers.IO) { process.waitFor() }
        } finally {
            // Removed before killing, so the map holds only processes still owned by a running
            // call.
            activeProcesses.remove(process)
            killProcessTree(process)
        }
    }

    companion object {
        /**
         * A companion-level map is shared by all TunnelHolder instances, so one shutdown hook
         * covers all of them.
         */
        private val activeProcesses = ConcurrentHashMap<Process, Unit>()

        /** Builds the `devicectl notification observe` command that keeps the tunnel open. */
        fun buildCommand(deviceId: String): List<String> = listOf(
            "xcrun", "devicectl", "device", "notification", "observe",
            "--device", deviceId,
            "--name", "com.elnonix.keepalive",
            "--timeout", "3600",
        )

        /**
         * Destroy [process] AND every descendant it spawned via the JVM
         * `ProcessHandle` API (Java 9+). Plain `Process.destroy()` only signals
         * the launcher itself.
         */
        private fun killProcessTree(process: Process) {
            // Returns early when the launcher has already exited; in that case its descendants are
            // not signalled here.
            if (!process.isAlive) return
            // Descendants are signalled first, while the parent is still alive; once it dies, its
            // children are no longer reported as its descendants.
            process.descendants().forEach { ph -> ph.destroy() }
            process.destroy()
            // Allows 2 s for a graceful exit before forcing. Only the launcher is forced;
            // descendants receive a plain destroy.
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly()
            }
        }

        // Tears down tunnel processes that are still alive when the JVM shuts down.
        init {
            // Registered once, when the companion is first initialised.
            Runtime.getRuntime().addShutdownHook(
                Thread(
                    {
                        for (p in activeProcesses.keys) {
                            killProcessTree(p)
                        }
                    },
                    "tunnel-holder-stop",
                ),
            )
        }
    }

    private object DefaultProcessLauncher : ProcessLauncher {
        override fun start(command: List<String>): Process =
            ProcessRunner.runStreaming(command, onLine = { })
    }
}
