package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File

/**
 * Installs the Dev Scenario Driver on a simulator and waits for it to become ready.
 */
internal class DriverLauncher(
    private val config: SimulatorConfig,
    private val session: WdaSession,
    private val bundleProvider: () -> SimulatorRunnerBundle,
) {
    /**
     * Whether [status] reports the driver version of the current checkout. Without a readable
     * driver test source any listener counts as current; with one, an unversioned listener does not.
     */
    fun isVersionCurrent(status: WdaRunnerStatus): Boolean {
        // With no readable driver source version, any listener counts as current, even one
        // reporting no version.
        val source = readDriverVersion(config.driverSourceDir) ?: return true
        val served = status.version ?: return false
        return served == source
    }

    /**
     * Resolves the driver bundle and its content fingerprint under [FileLocker]'s lock on the
     * data directory, timing both halves on [trace].
     */
    fun resolveBundle(trace: StepTimer): Pair<SimulatorRunnerBundle, String> =
        FileLocker.withFileLock(config.dataDir) {
            // The bundle and its fingerprint are both read under the data-directory lock, so they
            // come from the same resolution.
            val bundle = trace.measure("resolveBundleMs") { bundleProvider() }
            bundle to trace.measure("fingerprintMs") { WdaSources.hashFiles(bundle.runnerApp) }
        }

    /** True when the installed hash recorded for [udid] matches [fingerprint] and the runner app is installed. */
    fun isInstalled(udid: String, fingerprint: String): Boolean =
        readInstalledHash(udid) == fingerprint && hasAppContainer(udid)

    /**
     * Stops the session and terminates any running driver on [udid], ignoring a failed terminate.
     * Unless [skipInstall], then installs [bundle] and records [fingerprint] as installed.
     */
    fun install(
        udid: String,
        bundle: SimulatorRunnerBundle,
        fingerprint: String,
        skipInstall: Boolean,
    ) {
        session.stop()
        // A failed terminate is swallowed so that the install below still runs.
        runCatching { config.client.execute(*arrayOf("terminate", udid, XCRUNNER_BUNDLE_ID)) }
        // With skipInstall, the session is stopped but the recorded hash is left unchanged.
        if (skipInstall) return
        config.client.execute(*arrayOf("install", udid, bundle.runnerApp.absolutePath))
        // The hash is recorded only after install returns without throwing. After a failed
        // install, isInstalled still compares the new fingerprint against the older record.
        writeInstalledHash(udid, fingerprint)
    }

    /**
     * Probes readiness up to [SimulatorConfig.timeoutSeconds] times, calling [beforeEachProbe]
     * before each probe and failing early on a session exit error.
     */
    fun awaitReady(udid: String, trace: StepTimer, beforeEachProbe: () -> Unit) {
        val startedAtNanos = System.nanoTime()
        // The limit counts probes, not seconds. Each probe but the last is followed by a 500 ms
        // sleep, so 60 probes wait about 29.5 s plus probe time.
        for (attempt in 0 until config.timeoutSeconds) {
            beforeEachProbe()
            val ready = config.resolver(config.url)
            if (ready != null) {
                // Identity check: the listener must be driving *this* simulator. Another
                // simulator's Dev Scenario Driver can win the port while this launch was starting.
                val serving = ready.udid
                // A null or blank UDID from the listener passes the identity check. The match
                // ignores case.
                if (!serving.isNullOrBlank() && !serving.equals(udid, ignoreCase = true)) {
                    session.stop()
                    throw E2eExecutionException(
                        "WDA port ${config.port} is serving simulator $serving, not $udid: another " +
                            "simulator's Dev Scenario Driver took the port while $udid's was starting."
                    )
                }
                trace.record("awaitReadyMs", startedAtNanos)
                return
            }
            // A session that has already exited fails at once instead of using up the remaining
            // probes.
            session.exitError()?.let { throw it }
            if (attempt < config.timeoutSeconds - 1) config.sleeper(POLL_INTERVAL)
        }
        val tail = session.logFile?.let(WdaSources::readLogTail)
        throw E2eExecutionException(buildString {
            append("Dev Scenario Driver did not become ready at ${config.url}")
            // The log tail is appended only when there is a non-blank one.
            if (!tail.isNullOrBlank()) append("\n--- log tail ---\n").append(tail)
        })
    }

    private fun hasAppContainer(udid: String): Boolean =
        runCatching {
            // Blank output or a failed command both count as not installed.
            config.client.execute(*arrayOf("get_app_container", udid, XCRUNNER_BUNDLE_ID, "app")).isNotBlank()
        }.getOrDefault(false)

    private fun readInstalledHash(udid: String): String? {
        val file = hashFile(udid)
        if (!file.isFile) return null
        // An empty or whitespace-only hash file counts as no record.
        return file.readText().trim().takeIf(String::isNotEmpty)
    }

    private fun writeInstalledHash(udid: String, fingerprint: String) {
        val file = hashFile(udid)
        file.parentFile.mkdirs()
        file.writeText(fingerprint)
    }

    private fun hashFile(udid: String): File =
        File(config.dataDir, "installed/${WdaSources.sanitizeFileName(udid)}-$XCRUNNER_BUNDLE_ID.sha256")

    private companion object {
        /** Delay between readiness probes, in milliseconds. */
        private const val POLL_INTERVAL = 500L

        private const val XCRUNNER_BUNDLE_ID = "com.elnonix.ioswda.xctrunner"
    }
}
