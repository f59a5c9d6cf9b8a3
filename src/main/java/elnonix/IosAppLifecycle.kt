package elnonix

import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import ge.devtool.app.storage.AppLogger
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration

/**
 * Handles app install/uninstall/launch/terminate for iOS.
 */
@Suppress("LongParameterList")
internal class IosAppLifecycle(
    private val bundleId: String,
    private val commandRunner: CommandRunner,
    private val stateTracker: IosDriverState,
    private val sdkSession: SimulatorAppLister,
    private val sleeper: (Long) -> Unit,
    private val sdkPort: Int?,
    private val sdkReadyCheck: ((String) -> Boolean)?,
    private val sdkToken: String? = null,
    private val sdkBridge: AppAccessibilityEnabler = AppAccessibilityEnabler(commandRunner),
    // True when the target is a simulator, whose app data containers can be reached from the host
    private val simulator: Boolean = false,
    private val launchGate: InAppSdkAutoFallback? = null,
    private val sdkCall: ((String, List<String>) -> DriverResult)? = null,
    private val bringToFront: (String) -> Unit = {},
) {
    private val containerCache = ConcurrentHashMap<String, File>()
    // App just terminated by resolveContainer(), so the next launch() need not terminate it again
    @Volatile private var pendingApp: String? = null
    // Apps terminated or uninstalled and not launched since
    private val clearedApps = ConcurrentHashMap.newKeySet<String>()

    fun launch(
        appId: String,
        options: LaunchOptions = LaunchOptions(),
    ) {
        appId.requireNonBlankAppId()
        // resolveContainer() sets pendingApp, so the first launch after it skips this second
        // terminate. Clearing it below limits the skip to that one launch.
        if (options.terminateRunning && !simulator && pendingApp != appId) {
            // Best-effort: off the simulator the running process is terminated first, unless
            // resolveContainer() has just done so.
            runCatching { commandRunner.execute("terminate", bundleId, appId) }
        }
        pendingApp = null
        if (sdkPort != null) sdkBridge.enable(bundleId)
        val sdkEnv = sdkEnvironment()
        // simctl passes SIMCTL_CHILD_-prefixed variables to the launched app with the prefix
        // removed.
        val appEnvironment = options.environment.mapKeys { "SIMCTL_CHILD_${it.key}" }
        // We always supply a 30 second timeout when passing environment variables to simctl.
        val timeout: Duration = Duration.parse("30s")
        val command =
            buildList {
                add("launch")
                if (options.terminateRunning) add("--terminate-running-process")
                add(bundleId)
                add(appId)
                addAll(options.arguments)
                options.flags.forEach { (key, value) ->
                    add("-$key")
                    add(value)
                }
            }
        // Computed before the launch command runs, so it reflects the state before this launch. It
        // is true only with a gate and when this app was the last one launched, or when nothing
        // has been launched or recorded as foreground yet.
        val sdkEarlyAttach = launchGate != null && (appId == stateTracker.launchedAppId || (stateTracker.launchedAppId == null && stateTracker.foregroundAppId == null))
        // Off the simulator and with no environment variables, we don't pass an environment parameter
        if (simulator || (appEnvironment + sdkEnv).isNotEmpty()) {
            commandRunner.execute(appEnvironment + sdkEnv, timeout, *command.toTypedArray())
        } else {
            commandRunner.execute(*command.toTypedArray())
        }

        // We want to make sure our app is ready to answer all our knocks
        awaitSdkReadiness(appId, sdkEarlyAttach)
        stateTracker.foregroundAppId = appId
        // The app has a process again
        clearedApps.remove(appId)
        stateTracker.dirty = true
    }

    private fun awaitSdkReadiness(
        appId: String,
        earlyAttach: Boolean,
    ) {
        val ready = sdkReadyCheck ?: return
        // Without an SDK port or token the app gets no SDK variables, so there is nothing to wait
        // for.
        if (sdkEnvironment().isEmpty() || sdkReady(appId, earlyAttach, ready)) return
        pollSdkUntilAnswer(appId, earlyAttach, ready)
    }

    private fun sdkEnvironment(): Map<String, String> =
        buildMap {
            sdkPort?.let { put("SIMCTL_CHILD_ELNONIX_SDK_PORT", it.toString()) }
            sdkToken?.let { put("SIMCTL_CHILD_ELNONIX_SDK_TOKEN", it) }
        }

    private fun sdkReady(
        appId: String,
        earlyAttach: Boolean,
        ready: (String) -> Boolean,
    ): Boolean =
        when {
            // With no gate, always poll. A gate that has already reported counts as ready.
            // Otherwise only an early attach asks the gate, whose check waits 1 s and then asks
            // once.
            launchGate == null -> false
            launchGate.isReported -> true
            !earlyAttach -> false
            else -> launchGate.resolveCached(appId) { sleeper(1000L); ready(appId) }
        }

    private fun pollSdkUntilAnswer(
        appId: String,
        earlyAttach: Boolean,
        readyCheck: (String) -> Boolean,
    ) {
        val deadline = System.currentTimeMillis() + SDK_READY_DEADLINE_MS
        val answered =
            (0 until SDK_READY_POLL_ROUNDS).any {
                // A check that throws counts as not ready. any() stops at the first answer. After
                // the deadline passes, the remaining rounds check without sleeping.
                runCatching { readyCheck(appId) }.getOrDefault(false).also { ready ->
                    if (!ready && System.currentTimeMillis() < deadline) {
                        sleeper(SDK_POLL_INTERVAL_MS)
                    }
                }
            }
        if (answered) {
            if (earlyAttach) launchGate?.forget(appId)
            return
        }
        val cause = "it didn't answer within 15 s of launch"
        // If the gate accepts the failure, the warning is skipped.
        if (earlyAttach && launchGate?.resolve(appId, cause) == true) return
        AppLogger.w("IosAppLifecycle", "$appId's in-app SDK didn't answer as $appId within $SDK_READY_DEADLINE_MS ms of launch")
    }

    fun releaseSession() {
        sdkSession.release()
        stateTracker.clearRunningAppsCache()
    }

    fun terminate(appId: String) {
        appId.requireNonBlankAppId()
        commandRunner.execute("terminate", bundleId, appId)
        // No process left until the next launch.
        clearedApps.add(appId)
        releaseSession()
        stateTracker.dirty = true
    }

    fun clearState(appId: String) {
        // Off the simulator the sandbox can't be reached from the host, so the in-app SDK clears it.
        if (!simulator && sdkCall != null) {
            // A clear that didn't fully run is surfaced rather than swallowed.
            clearStateViaSdk(appId, emptyList(), sdkCall)?.let { throw E2eUnsupportedCommandException(it) }
            return
        }

        // If no container is found, nothing is cleared and no error is raised.
        val container = resolveContainer(appId) ?: return
        // The container metadata file is kept. A null listing deletes nothing.
        container
            .listFiles()
            ?.filterNot { it.name == CONTAINER_METADATA_FILE }
            ?.forEach { it.deleteRecursively() }
        // Recreate the standard sandbox directories after wiping
        AppSandboxCleaner.createStandardDirectories(container.toPath())
    }

    /**
     * Clears the app's data keeping [keepFiles]: through the in-app SDK off the simulator, or in
     * the simulator's sandbox. Returns a warning when the clear didn't fully run, else null.
     */
    fun clearStateKeepingFiles(
        appId: String,
        keepFiles: List<String>,
    ): String? {
        // Every keep path is checked before anything is cleared, on either target.
        keepFiles.forEach(KeepFileValidator::validate)
        if (!simulator) {
            appId.requireNonBlankAppId()
            val sdk = sdkCall
            val reason =
                if (sdk == null) {
                    "clearState with keepFiles didn't run: on a physical iOS device it needs the in-app SDK driver, so the app started with all its data."
                } else {
                    clearStateViaSdk(appId, keepFiles, sdk)
                }
            reason?.let { AppLogger.w("IosAppLifecycle", it) }
            return reason
        }
        val container = resolveContainer(appId) ?: return null
        return try {
            AppSandboxCleaner.clearSandbox(container.toPath(), keepFiles)
            null
        } catch (e: IOException) {
            AppLogger.w("IosAppLifecycle", "Couldn't clear $appId's data keeping ${keepFiles.joinToString()}", e)
            "clearState with keepFiles stopped partway ($e), so the app started with the data that was left."
        }
    }

    // Runs the clear through the in-app SDK, then terminates the app and hands the front back
    // to the app that had it before
    private fun clearStateViaSdk(
        appId: String,
        keepFiles: List<String>,
        sdk: (String, List<String>) -> DriverResult,
    ): String? {
        appId.requireNonBlankAppId()
        val previousForeground = stateTracker.foregroundAppId
        val reported =
            try {
                launch(appId) // the SDK only answers inside a running process
                when (val answer = sdk(appId, keepFiles)) {
                    DriverResult.SdkGone ->
                        "clearState didn't run: the app's in-app SDK didn't answer, so the app started with all its data."
                    is DriverResult.Done -> answer.firstFailure?.let { path ->
                        "clearState stopped partway at $path, so the app started with the data that was left."
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
                describeSdkFailure(e)
            } finally {
                // This runs even when launch or the SDK call threw, so the app is always left
                // terminated and the recorded foreground is always restored.
                runCatching { commandRunner.execute("terminate", bundleId, appId) }
                clearedApps.add(appId)
                releaseSession()
                stateTracker.dirty = true
                // Restore the foreground app recorded before the clear
                stateTracker.foregroundAppId = previousForeground
            }
        val leftForeground =
            previousForeground?.takeIf { it != appId && it !in clearedApps }?.let(::foregroundApp)
        // Both messages are joined with a space. The result is null only when neither exists.
        return listOfNotNull(reported, leftForeground).joinToString(" ").ifEmpty { null }
    }

    // Relaunches the app without terminating it, then brings it to the front
    private fun foregroundApp(appId: String): String? {
        val failure =
            try {
                // terminateRunning = false, so neither the terminate call nor
                // --terminate-running-process is used and the existing process is kept.
                launch(appId, LaunchOptions(terminateRunning = false))
                null
            } catch (e: Throwable) {
                ErrorLogger.log(e)
                e
            }
        if (failure == null) {
            bringToFront(appId)
            return null
        }
        AppLogger.w("IosAppLifecycle", "Couldn't bring $appId back after clearing another app", failure)
        return "$appId didn't come back to the front after the clear (${failure.message})."
    }

    // The outcome is decided by finding the HTTP status text in the exception message.
    private fun describeSdkFailure(e: Exception): String {
        val outcome = e.message.orEmpty()
        return when {
            "(404)" in outcome ->
                "clearState didn't run: this app's in-app SDK can't clear data on a physical device, so the app started with all its data."
            "(409)" in outcome ->
                "clearState didn't run: another app's in-app SDK answered, so nothing was cleared."
            else ->
                "clearState didn't finish (${e.message}), so the app started with the data that was left."
        }
    }

    // Terminates the app and looks up its data container
    private fun resolveContainer(appId: String): File? {
        appId.requireNonBlankAppId()
        runCatching { commandRunner.execute("terminate", bundleId, appId) }
        // This lets the next launch() skip its own terminate.
        pendingApp = appId
        releaseSession()
        return fetchContainer(appId).also { stateTracker.dirty = true }
    }

    private fun fetchContainer(appId: String): File? {
        // A cached entry is used only while it is still a directory. Blank or non-directory output
        // returns null and is not cached.
        containerCache[appId]?.takeIf { it.isDirectory }?.let { return it }
        val containerPath =
            commandRunner.execute("get_app_container", bundleId, appId, "data").trim()
        val dir = File(containerPath).takeIf { containerPath.isNotBlank() && it.isDirectory } ?: return null
        containerCache[appId] = dir
        return dir
    }

    fun install(appPath: String) {
        require(appPath.isNotBlank()) { "App path must not be blank" }
        commandRunner.execute("install", bundleId, appPath)
        // install gets a path, not an app id, so every cached container and all gate state is
        // dropped.
        containerCache.clear()
        launchGate?.forgetAll()
    }

    fun uninstall(appId: String) {
        appId.requireNonBlankAppId()
        commandRunner.execute("uninstall", bundleId, appId)
        clearedApps.add(appId)
        // Only this app's cached container is dropped. The session is kept.
        containerCache.remove(appId)
    }

    private companion object {
        const val SDK_READY_POLL_ROUNDS = 75
        const val SDK_POLL_INTERVAL_MS = 200L
        /**
         * 75 rounds × 200 ms = 15000 ms, the 15 s named in the cause text.
         */
        const val SDK_READY_DEADLINE_MS = SDK_READY_POLL_ROUNDS * SDK_POLL_INTERVAL_MS
        const val CONTAINER_METADATA_FILE = ".com.apple.mobile_container_manager.metadata.plist"
    }
}
