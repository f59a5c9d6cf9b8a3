/*
 * Controls the test-runner driver of one physical device. It resolves the device tunnel and reuses
 * a driver that already reports the expected version; otherwise it builds the bundle, launches the
 * xcodebuild process and polls until the driver answers. ensureDriverReady and releaseRequest run
 * under lock. Process swaps also take processLock, so takeProcess can grab the process during a
 * slow start. Once takeProcess sets quitting, every later start attempt fails.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.iosdriver.RunActiveException
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class PhysicalIosDriver(
    val udid: String,
    val settings: DriverConfig,
) {
    /**
     * Serialises ensureDriverReady and releaseRequest. terminateProcess only waits for it until a
     * deadline.
     */
    private val lock = ReentrantLock()
    /**
     * A separate monitor, so takeProcess never has to wait for lock, which a launch can hold for a
     * long time.
     */
    private val processLock = Any()
    private val bundleBuilder =
        RunnerBuilder(settings.baseDir, settings.driverSourceDir, settings.driverBuilder)
    /**
     * A change in this count tells a caller that the driver was relaunched or torn down since it
     * last looked.
     */
    private val resetCount = AtomicLong()

    /**
     * Set only by takeProcess and never cleared, so this instance refuses all later starts.
     */
    @Volatile
    private var quitting = false

    @Volatile
    private var process: Process? = null

    @Volatile
    private var logFile: File? = null

    /**
     * Keyed by process identity, so the exit description is computed once for each dead process.
     */
    @Volatile
    private var exitInfo: Pair<Process, String>? = null

    @Volatile
    var tunnelAddress: String? = null
        private set

    @JvmField
    @Volatile
    var driverVersion: String? = null

    /**
     * A plain set: every read and write happens while lock is held.
     */
    private val activeRequests = mutableSetOf<DriverRequest>()

    fun getResetCount(): Long = resetCount.get()

    /**
     * Returns the StepTimer snapshot, keyed by step names such as tunnelResolveMs, bundleBuildMs
     * and awaitReadyMs.
     */
    fun ensureDriverReady(request: DriverRequest, force: Boolean = false): Map<String, Long> =
        lock.withLock {
            ensureNotQuitting()
            // A Run whose ticket has ended is refused before any tunnel or probe work.
            ensureRunActive(request)
            // Drops runs that have ended, so a later releaseRequest for them no longer matches and
            // cannot reset the driver.
            activeRequests.removeAll { stale -> isStaleRequest(stale) }
            val timer = StepTimer()
            // A null address and a URL that cannot be built both raise the same not-connected
            // error.
            val address = timer.measure("tunnelResolveMs") { lookupTunnel() }
                ?: throw E2eExecutionException(
                    "CoreDevice tunnel for $udid is not connected. Make sure the iPhone is " +
                        "USB-attached, unlocked, trusted, and shows up in `xcrun devicectl list " +
                        "devices` with tunnelState=connected.",
                )
            val baseUrl = HostUrl.buildUrl(address, settings.port)
                ?: throw E2eExecutionException(
                    "CoreDevice tunnel for $udid is not connected. Make sure the iPhone is " +
                        "USB-attached, unlocked, trusted, and shows up in `xcrun devicectl list " +
                        "devices` with tunnelState=connected.",
                )
            // Holds the full base URL, not the raw tunnel address.
            tunnelAddress = baseUrl

            // Reuse a driver that already answers, unless a restart is forced.
            val status = settings.readyProbe(baseUrl)
            // Reuse requires the reported version to match the source version (see isReadyFor).
            // force always skips reuse.
            if (!force && status != null && status.isReadyFor()) {
                // Forgets an exited process while something still answers on the port, so
                // exitFailure and findExitedProcessLog stop reporting it.
                process?.takeIf { runningProcess -> !runningProcess.isAlive }?.let { process = null }
                driverVersion = status.version
                // Only runs are tracked on reuse; an external caller reusing the driver never
                // holds it.
                if (request is DriverRequest.Run) activeRequests += request
                return@withLock timer.snapshot()
            }

            // External callers may reuse a ready driver above, but may not launch one during an
            // active run.
            if (request.isExternal && settings.activeRunState.state.value) {
                throw RunActiveException()
            }

            startDriver(request, baseUrl, timer)
        }

    fun refreshTunnelAddress(): String? {
        // Refreshes only a driver that is set up and not reset. If the lookup throws, null is
        // returned and the stored address is kept.
        tunnelAddress ?: return null
        val address = runCatching { settings.tunnelResolver.transform(udid) }.getOrNull() ?: return null
        // A null from buildUrl is stored as well, so later calls return null at the first check.
        val url = HostUrl.buildUrl(address, settings.port)
        tunnelAddress = url
        return url
    }

    fun findExitedProcessLog(): String? {
        val p = process
        if (p == null || p.isAlive) return null
        // The identity check stops a description cached for an earlier process from being returned
        // for a new one.
        exitInfo?.let { info ->
            if (info.first === p) return info.second
        }
        val computed = XcodebuildStatus.describeXcodebuildExit(p, logFile)
        exitInfo = p to computed
        return computed
    }

    fun releaseRequest(request: DriverRequest) = lock.withLock {
        // Tears down only when no run is active and this request is tracked.
        if (!settings.activeRunState.state.value && request in activeRequests) {
            reset()
        }
    }

    fun takeProcess(): Process? = synchronized(processLock) {
        // The caller owns the returned process and must kill it, as the registry does through
        // terminateProcess.
        quitting = true
        val p = process
        process = null
        p
    }

    fun terminateProcess(process: Process?, deadline: Long) {
        val locked = try {
            // The deadline is a System.nanoTime value. A deadline in the past makes tryLock a
            // single non-blocking attempt.
            lock.tryLock((deadline - System.nanoTime()).coerceAtLeast(0L), TimeUnit.NANOSECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag. The kill below still happens without the lock.
            Thread.currentThread().interrupt()
            false
        }
        try {
            process?.takeIf { it.isAlive }?.let { WdaSources.killProcessTree(it) }
        } finally {
            if (locked) lock.unlock()
        }
    }

    private fun startDriver(request: DriverRequest, url: String, timer: StepTimer): Map<String, Long> {
        // The team ID is needed before building, because the bundle is signed for that team.
        val team = settings.teamIdProvider()
            ?: throw E2eExecutionException(
                "Running on a physical iPhone needs your Apple Developer Team ID to sign " +
                    "the test runner. Enter it in Settings › Devices › Setup › Apple Team ID " +
                    "(it's in Xcode › Settings › Accounts), or set " +
                    "ELNONIX_IOS_DEVELOPMENT_TEAM.",
            )

        val built = timer.measure("bundleBuildMs") { buildBundleOnce(team) }
        // Rechecked after the build, because the run may have ended or become active while it was
        // building.
        ensureRunActive(request)
        if (request.isExternal && settings.activeRunState.state.value) {
            throw RunActiveException()
        }

        // There is one log file per device under baseDir/logs, named from the sanitized UDID.
        val log = File(settings.baseDir, "logs/wda-device-${WdaSources.sanitizeFileName(udid)}.log")
        timer.measure("xcodebuildLaunchMs") { launchDriverTask(built, team, log) }

        awaitDriverReady(url, log, timer)
        // Added only after the driver has answered, so a failed start leaves the request
        // untracked.
        activeRequests += request
        return timer.snapshot()
    }

    private fun buildBundle(team: IosDeveloperTeam): PhysicalRunnerBundle =
        bundleBuilder.build(team)

    private fun buildBundleOnce(team: IosDeveloperTeam): PhysicalRunnerBundle =
        FileLocker.withFileLock(settings.baseDir) {
            buildBundle(team)
        }

    private fun launchDriverTask(
        built: PhysicalRunnerBundle,
        team: IosDeveloperTeam,
        log: File,
    ) {
        launchDriver(built, team, log)
    }

    private fun launchDriver(
        built: PhysicalRunnerBundle,
        team: IosDeveloperTeam,
        log: File,
    ) = synchronized(processLock) {
        // Checked again under processLock, so no launch can start after takeProcess has set
        // quitting.
        ensureNotQuitting()
        // Kills any older live process before replacing it.
        process?.takeIf { it.isAlive }?.let { WdaSources.killProcessTree(it) }
        driverVersion = null
        // Earlier holders belonged to the replaced process, so they are dropped.
        activeRequests.clear()
        resetCount.incrementAndGet()
        logFile = log
        process = settings.processLauncher.launch(
            built.productRoot,
            built.xctestrun,
            udid,
            settings.port,
            team,
            log,
        )
    }

    // Polls every 500 ms until the driver answers, the xcodebuild process dies, or attempts run out.
    private fun awaitDriverReady(url: String, log: File, timer: StepTimer) {
        val phaseStart = System.nanoTime()
        repeat(settings.readyAttempts) { attempt ->
            ensureNotQuitting()
            val status = settings.readyProbe(url)
            // Any reported version counts here, unlike reuse, which also compares it with the
            // source version.
            if (status?.version != null) {
                timer.record("awaitReadyMs", phaseStart)
                driverVersion = status.version
                return
            }

            // A dead xcodebuild process ends the wait early, reporting its exit code and log tail.
            exitFailure(log)?.let { throw it }
            // There is no sleep after the last attempt, so 240 attempts sleep 239 times.
            if (attempt < settings.readyAttempts - 1) {
                settings.sleeper(500L)
            }
        }

        val tail = WdaSources.readLogTail(log)
        throw E2eExecutionException(
            buildString {
                append("Dev Scenario Driver did not become ready at $url ")
                append("on physical device $udid ")
                // 240 attempts report 120s. Integer division truncates, so 3 attempts would show
                // 1s.
                append("(timed out after ${settings.readyAttempts * 500L / 1000}s)")
                if (!tail.isNullOrBlank()) {
                    append("\n--- log tail ---\n").append(tail)
                }
            },
        )
    }

    private fun exitFailure(log: File): E2eExecutionException? {
        val p = process ?: return null
        // A running process, or no process at all, is not a failure.
        if (p.isAlive) return null
        val tail = WdaSources.readLogTail(log)
        return E2eExecutionException(
            buildString {
                append("xcodebuild test-without-building exited (exit=${p.exitValue()}) ")
                append("before the iOS driver became ready. Log: $log")
                if (!tail.isNullOrBlank()) {
                    append("\n--- log tail ---\n").append(tail)
                }
            },
        )
    }

    private fun reset() {
        val p = synchronized(processLock) {
            // Takes and clears the process atomically against launchDriver and takeProcess.
            process.also { process = null }
        }
        // When the driver was never set up or was already reset, there is nothing to undo and
        // resetCount stays unchanged.
        if (p == null && tunnelAddress == null && driverVersion == null) return
        p?.let { WdaSources.killProcessTree(it) }
        tunnelAddress = null
        driverVersion = null
        activeRequests.clear()
        resetCount.incrementAndGet()
    }

    private fun lookupTunnel(): String? = settings.tunnelResolver.transform(udid)

    // A running driver only counts when it matches the expected test source, if one is known.
    private fun WdaRunnerStatus.isReadyFor(): Boolean {
        val served = version ?: return false
        // If no source version is known, any reported version is accepted.
        val source = readDriverVersion(settings.driverSourceDir) ?: return true
        return served == source
    }

    private fun ensureNotQuitting() {
        if (quitting) {
            throw E2eExecutionException("Dev Scenario is quitting: the Dev Scenario Driver isn't started")
        }
    }

    private fun ensureRunActive(request: DriverRequest) {
        if (request is DriverRequest.Run && !settings.activeRunState.isActive(request.ticket)) {
            throw E2eExecutionException(
                "The run that asked for $udid's Dev Scenario Driver has ended; it isn't started",
            )
        }
    }

    /**
     * Uses the same test as ensureRunActive, but returns a result instead of throwing.
     */
    private fun isStaleRequest(request: DriverRequest): Boolean =
        request is DriverRequest.Run && !settings.activeRunState.isActive(request.ticket)
}
