package elnonix

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Stops the simulator runners and drivers that were started.
 *
 * [stopAll] stops both [simulators] and [runners], and [installShutdownHook]
 * adds the same call for an exit of the JVM.
 */
class RunnerShutdown(
    private val simulators: SimulatorRunnerRegistry = SimulatorRunnerRegistry.instance,
    private val runners: DriverRegistry = DriverRegistry.getDefault(),
    /**
     * An outer bound across every runner's stop, in milliseconds.
     */
    private val timeoutMillis: Long = 2_000L,
) {

    private val started = AtomicBoolean(false)

    /**
     * Stops every simulator runner and driver that was started. A failure
     * stopping one is logged; the rest are still stopped.
     */
    fun stopAll() {
        // There is one deadline for all stops, not one per runner. With 2_000 ms, every stop below
        // ends by start plus 2_000_000_000 ns.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        // Take every runner and its process first, then stop each one.
        val claimedSimulators = simulators.shutdownAndList().map { it to it.detach() }
        val claimedDrivers = runners.snapshotDrivers().map { it to it.takeProcess() }

        // runCatching keeps a failing stop from skipping the rest. Later stops still share the
        // same deadline, which may leave them little time.
        for ((slot, process) in claimedSimulators) {
            runCatching { slot.stopDriver(process, deadline) }
                .onFailure {
                    AppLogger.e(
                        "IosRunnerShutdown",
                        "Stopping the simulator runner on port ${slot.config.port} failed",
                        it,
                    )
                }
        }
        for ((driver, process) in claimedDrivers) {
            runCatching { driver.terminateProcess(process, deadline) }
                .onFailure {
                    AppLogger.e(
                        "IosRunnerShutdown",
                        "Stopping the runner on ${driver.udid} failed",
                        it,
                    )
                }
        }
    }

    /**
     * Adds a shutdown hook that calls [stopAll]. A second install is a no-op
     * and returns false.
     *
     * [onInstall] receives the hook thread; the default registers it with the
     * JVM.
     */
    fun installShutdownHook(
        onInstall: (Thread) -> Unit = { Runtime.getRuntime().addShutdownHook(it) },
    ): Boolean {
        // compareAndSet lets only one caller install the hook, even when installs race.
        if (!started.compareAndSet(false, true)) return false
        // The thread is only built here. The default onInstall leaves starting it to the JVM at
        // exit.
        onInstall(Thread({ stopAll() }, "ios-runner-shutdown"))
        return true
    }

    companion object {
        /**
         * The shared instance uses the default simulator and driver registries.
         */
        private val default = RunnerShutdown()

        fun getDefault(): RunnerShutdown = default

        /**
         * Installs the shutdown hook of the shared instance.
         */
        fun installHook(): Boolean = default.installShutdownHook()
    }
}
