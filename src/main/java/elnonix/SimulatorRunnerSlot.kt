package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.iosdriver.RunActiveException
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Owns the lifecycle of the Dev Scenario Driver behind one WDA port.
 * Acquiring and releasing runs happen under one instance lock.
 */
class SimulatorRunnerSlot(
  val config: SimulatorConfig,
  bundleProvider: (() -> SimulatorRunnerBundle)? = null,
) {

  private val lock = ReentrantLock()
  private val monitor = Any()
  private val driver = WdaSession(config.client, config.dataDir, config.adapter)
  /** Udids whose Dev Scenario Driver this process started; only those are terminated. */
  private val startedDrivers = RunnerPortMarker(config.sdkDir, config.port, config.processAliveCheck)

  private val launcher = DriverLauncher(config, driver, bundleProvider ?: run {
    val resolver = WdaRunnerResolver(config.dataDir, config.driverSourceDir, config.driverBuilder) { config.port }
    resolver::resolve
  })
  private val generation = AtomicLong()

  @Volatile private var quitting: Boolean = false

  @Volatile private var installedFingerprint: String? = null
  @Volatile private var probingUdid: String? = null
  @Volatile private var bootedUdid: String? = null

  /** Runs this process activated this session. */
  private val activeRuns = mutableSetOf<DriverRequest>()
  private val reservedUdids = mutableSetOf<String>()

  val udid: String? get() = bootedUdid

  val currentGeneration: Long
    get() = generation.get()

  fun acquire(request: DriverRequest, udid: String, force: Boolean = false): Map<String, Long> {
    lock.withLock {
      // While a start is in progress, reserve refuses this udid through isProbing.
      probingUdid = udid
      try {
        return startDriver(request, udid, force)
      } finally {
        probingUdid = null
      }
    }
  }

  fun resolveUdid(udid: String): String =
    config.udidResolver(udid)?.takeIf { it.isNotBlank() }
      ?: throw E2eExecutionException("No simulator is booted: boot one, or name it with its UDID.")

  fun isReady(udid: String): Boolean =
    matches(bootedUdid, udid) && installedFingerprint != null && !driver.hasExited

  fun isProbing(udid: String): Boolean = matches(probingUdid, udid)

  fun reserve(udid: String): Boolean = synchronized(monitor) {
    val occupied = isReady(udid) || isProbing(udid) || reservedUdids.any { matches(it, udid) }
    if (quitting || occupied) {
      false
    } else {
      reservedUdids += udid
      true
    }
  }

  fun release(udid: String) = synchronized(monitor) {
    reservedUdids.removeAll { matches(it, udid) }
  }

  fun exitOutputFor(udid: String): String? =
    if (matches(bootedUdid, udid)) driver.readExitOutput() else null

  fun releaseRun(request: DriverRequest) {
    lock.withLock {
      // Nothing is stopped while any run is still active, and only a request this slot recorded
      // can stop the driver.
      if (!config.activeRunState.state.value) {
        dropEndedRuns()
        if (bootedUdid != null && request in activeRuns) {
          stopCurrent()
        }
      }
    }
  }

  fun detach(): DriverHandle = synchronized(monitor) {
    // Setting quitting under the monitor means starts that check it under the monitor fail from
    // here on.
    quitting = true
    DriverHandle(driver.detachProcess(), bootedUdid)
  }

  fun stopDriver(handle: DriverHandle, deadline: Long) {
    // Waits for the slot lock no longer than the deadline; the handle is stopped either way.
    val locked = try {
      // The wait is the time left before the deadline, never negative. With a deadline 2 s in the
      // past, tryLock(0) tries once and returns at once.
      lock.tryLock((deadline - System.nanoTime()).coerceAtLeast(0L), TimeUnit.NANOSECONDS)
    } catch (e: InterruptedException) {
      // The interrupt flag is restored. The handle is still stopped without the lock.
      Thread.currentThread().interrupt()
      false
    }
    try {
      handle.process?.takeIf { it.isAlive }?.let { WdaSources.killProcessTree(it) }
      handle.udid?.let { terminateDriver(it) }
    } finally {
      if (locked) {
        lock.unlock()
      }
    }
  }

  private fun startDriver(request: DriverRequest, udid: String, force: Boolean): Map<String, Long> {
    checkNotQuitting()
    checkRunStillActive(request, udid)
    dropEndedRuns()

    val timer = StepTimer()
    val status = timer.measure("statusProbeMs") { config.resolver(config.url) }
    val booted = status?.udid?.takeIf { it.isNotBlank() }
    val installed = isInstalledFor(status, udid)
    // This is the fast path. The status probe reports this udid with a current version and the
    // slot is ready, so nothing is installed or launched. The run is only recorded so that
    // releaseRun can stop it later.
    if (!force && installed && isReady(udid)) {
      if (request is DriverRequest.Run) {
        activeRuns += request
      }
      return timer.snapshot()
    }
    checkNotInUse(request)

    if (matches(bootedUdid, udid) && driver.hasExited) {
      AppLogger.w("SimulatorRunnerSlot", "Dev Scenario Driver on $udid exited; restarting")
    }
    // When no driver answers on the port, only the driver this slot booted can conflict.
    if (booted == null) {
      checkBootedConflict(request, udid)
    } else if (!matches(booted, udid)) {
      checkConflict(request, udid, booted)
    }
    return finishStart(request, udid, booted, reuse = installed && !force, timer = timer)
  }

  private fun finishStart(
    request: DriverRequest,
    udid: String,
    booted: String?,
    reuse: Boolean,
    timer: StepTimer,
  ): Map<String, Long> {
    // This is the other simulator whose runner currently holds the port. It is terminated once
    // this one is claimed.
    val conflicting = booted?.takeUnless { matches(it, udid) }
    val (bundle, fingerprint) = launcher.resolveBundle(timer)
    // Resolving the bundle and probing the install can be slow, so the run and use checks are
    // repeated after each.
    checkRunStillActive(request, udid)
    checkNotInUse(request)
    if (conflicting != null || booted == null) {
      checkSimulatorBooted(udid)
    }
    val targetInstalled =
      timer.measure("installedProbeMs") { launcher.isInstalled(udid, fingerprint) }
    val alreadyInstalled = reuse && targetInstalled
    checkRunStillActive(request, udid)
    checkNotInUse(request)

    // The quitting check, the ownership mark and the booted udid change happen together under the
    // monitor, so detach sees either none or all of them.
    synchronized(monitor) {
      checkNotQuitting()
      if (!alreadyInstalled) {
        startedDrivers.acquire(udid)
      }
      setBootedUdid(udid)
    }

    if (conflicting != null) {
      runCatching {
        config.client.execute("terminate", conflicting, "com.elnonix.ioswda.xctrunner")
      }
    }

    if (alreadyInstalled) {
      driver.clearIfExited()
      startedDrivers.takeOver(udid)
    } else {
      // Clearing the fingerprint keeps isReady false until install, launch and readiness all
      // succeed.
      installedFingerprint = null
      timer.measure("installMs") { launcher.install(udid, bundle, fingerprint, targetInstalled) }
      timer.measure("launchMs") { restartDriver(bundle, udid) }
      // The callback lets a quit abort the wait for readiness.
      launcher.awaitReady(udid, timer) { checkNotQuitting() }
    }
    installedFingerprint = fingerprint
    activeRuns += request
    return timer.snapshot()
  }

  private fun restartDriver(bundle: SimulatorRunnerBundle, udid: String) {
    val launched = synchronized(monitor) {
      checkNotQuitting()
      driver.start(bundle, udid, config.port)
    }
    if (launched) return
    driver.launchApp(udid, config.port)
    // A quit that came during the launch ends the runner again.
    if (quitting) {
      runCatching {
        config.client.execute("terminate", udid, "com.elnonix.ioswda.xctrunner")
      }
      checkNotQuitting()
    }
  }

  private fun isInstalledFor(status: WdaRunnerStatus?, udid: String): Boolean =
    status != null && matches(status.udid, udid) && launcher.isVersionCurrent(status)

  /** Fails when another simulator's driver is booted here and a live run still uses it. */
  private fun checkBootedConflict(request: DriverRequest, udid: String) {
    val occupant = bootedUdid ?: return
    if (matches(occupant, udid)) return
    val occupiedBy = findLiveRun()
    if (occupiedBy != null) {
      throw sharedConflict(request, occupant, occupiedBy, targetUdid = udid)
    }
  }

  private fun checkConflict(request: DriverRequest, udid: String, booted: String) {
    when {
      // This is the runner this slot booted and may reclaim. It fails only while a live run uses
      // it; otherwise finishStart terminates it.
      matches(bootedUdid, booted) && startedDrivers.canReclaim(booted) -> {
        val lane = findLiveRun()
        if (lane != null) {
          throw sharedConflict(request, booted, lane, targetUdid = udid)
        }
      }
      !matches(bootedUdid, booted) && startedDrivers.isStaleFor(booted) -> {
        // A stale driver: it is terminated when the new one starts.
      }
      // An external request takes over a runner started by another process, and only logs it.
      request.isExternal -> {
        AppLogger.w(
          "SimulatorRunnerSlot",
          "Ending simulator $booted's Dev Scenario Driver, started by another process, for $udid"
        )
      }
      else -> throw wdaPortConflict(booted, udid)
    }
  }

  private fun checkRunStillActive(request: DriverRequest, udid: String) {
    if (request is DriverRequest.Run && !config.activeRunState.isActive(request.ticket)) {
      throw E2eExecutionException(
        "The run that asked for $udid's Dev Scenario Driver has ended; it isn't started"
      )
    }
  }

  private fun checkNotInUse(request: DriverRequest) {
    // External requests are refused while any run is active.
    if (request.isExternal && config.activeRunState.state.value) {
      throw RunActiveException()
    }
  }

  /** Fails when the simulator is listed and isn't booted; a failed listing is only logged. */
  private fun checkSimulatorBooted(udid: String) {
    val devices = runCatching { DeviceLister(config.client).listDevices() }
      .onFailure {
        AppLogger.w(
          "SimulatorRunnerSlot",
          "Couldn't list simulators to check that $udid is booted", it
        )
      }
      .getOrNull() ?: return
    // A simulator that isn't listed passes the check.
    val device = devices.find { matches(it.udid, udid) } ?: return
    if (!device.isBooted) {
      throw E2eExecutionException(
        "Simulator ${device.name} ($udid) is ${device.state}, not booted: " +
          "boot it and try again."
      )
    }
  }

  private fun dropEndedRuns() {
    // Only Run requests expire; other requests stay until the booted udid changes.
    activeRuns.removeAll { it is DriverRequest.Run && !config.activeRunState.isActive(it.ticket) }
  }

  private fun findLiveRun(): DriverRequest.Run? =
    activeRuns.filterIsInstance<DriverRequest.Run>().firstOrNull { config.activeRunState.isActive(it.ticket) }

  private fun stopCurrent() {
    val occupant = bootedUdid ?: return
    // The booted udid is cleared first, so isReady is already false while the runner is
    // terminated.
    setBootedUdid(null)
    terminateDriver(occupant)
  }

  private fun terminateDriver(udid: String) {
    // Only runners marked as started by this process are terminated and released.
    if (!startedDrivers.canReclaim(udid)) return
    runCatching { config.client.execute("terminate", udid, "com.elnonix.ioswda.xctrunner") }
    startedDrivers.release(udid)
  }

  private fun setBootedUdid(udid: String?) {
    synchronized(monitor) {
      // Clearing to null is still allowed while quitting.
      if (udid != null) checkNotQuitting()
      // Setting the same udid again, ignoring case, or null over null, keeps the running driver
      // and its state.
      if (matches(bootedUdid, udid) || (udid == null && bootedUdid == null)) {
        return
      }
      driver.stop()
      bootedUdid = udid
      installedFingerprint = null
      activeRuns.clear()
      // Each switch of booted udid bumps currentGeneration. For example, moving from A to B to
      // null raises it by 2.
      generation.incrementAndGet()
    }
  }

  private fun checkNotQuitting() {
    if (quitting) {
      throw E2eExecutionException("Dev Scenario is quitting: the Dev Scenario Driver isn't started")
    }
  }

  private fun sharedConflict(
    request: DriverRequest,
    udid: String,
    lane: DriverRequest.Run,
    targetUdid: String,
  ): E2eExecutionException {
    // This compares against the same request that is asking.
    val who = if (lane == request) "another lane of this run" else "another run"
    return E2eExecutionException(
      "Simulator $udid's Dev Scenario Driver is used by $who: simulators share WDA port ${config.port}, " +
        "so $targetUdid can't start its own until that ends."
    )
  }

  private fun wdaPortConflict(udid: String, targetUdid: String): E2eExecutionException =
    E2eExecutionException(
      "WDA port ${config.port} is serving simulator $udid, not $targetUdid: another Dev Scenario " +
        "process started that runner. Wait for it to finish, or end it with " +
        "`xcrun simctl terminate $udid com.elnonix.ioswda.xctrunner`."
    )

  /**
   * Null never matches, not even null against null.
   */
  private fun matches(a: String?, b: String?): Boolean =
    a != null && b != null && ignoreCase(a, b)

  /** UDID identity is always case-insensitive. */
  private fun ignoreCase(a: String, b: String): Boolean = a.equals(b, ignoreCase = true)

  /** What [detach] hands over: the driver's process and the booted udid, ended by [stopDriver]. */
  class DriverHandle(val process: Process?, val udid: String?)
}
