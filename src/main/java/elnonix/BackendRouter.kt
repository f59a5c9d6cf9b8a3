package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.storage.AppLogger

/**
 * Runs steps on the in-app SDK and routes the ones it can't perform (commands it doesn't support,
 * touches on content it can't read) to WebDriverAgent while the outermost step runs.
 */
internal class BackendRouter(
    private val udid: String,
    private val starter: Runner,
    /** The in-app SDK session; routes are decided against it and unrouted steps run on it. */
    val fallback: IosBridge,
    /** The WDA route, or null when this session has none. */
    private val wda: WdaStarter?,
    private val log: AccessibilityListener,
    private val trackedAppIds: () -> List<String>,
    /** Called when the active backend changes. */
    private val onRouteChanged: () -> Unit,
    private val wdaEnabled: () -> Boolean,
) {
    /** The backend in use right now, read without claiming a route. */
    val peekBackend: IosBridge
        get() {
            val route = wda
            if (route != null && wdaEnabled()) return route.bridge
            val active: IosBridge = synchronized(lock) {
                if (routedTo != null && route != null)  route.bridge else fallback
            }
            return active
        }

    /** True while steps run on the in-app SDK: WDA isn't enabled and no step is routed to it. */
    val usesNativeBackend: Boolean
        get() = (wda == null || !wdaEnabled()) && synchronized(lock) { routedTo == null }
    val activeBackend: IosBridge
        get() = wda?.takeIf { wdaEnabled() }?.bridge ?: fallback
    val wdaBackend: IosBridge? get() = wda?.bridge

    fun <T> withRouting(
        step: StepKind,
        direct: Boolean = step.isDirect,
        block: () -> T,
    ): T {
        // Only the outermost step may claim a route; nested steps run on the backend it chose.
        val outermost = synchronized(lock) {
            // Without WDA no call is ever outermost, so no route is claimed, yet the count still
            // rises and falls so nesting stays balanced.
            val first = wda != null && activeCalls == 0
            activeCalls++
            first
        }
        // The count was raised before this try, so release must run even when routing or the block
        // throws.
        return try {
            // With WDA already enabled every step runs on it, so no route is claimed; routeToWda
            // throwing still reaches release below.
            if (outermost && !wdaEnabled()) chooseRoute(step, direct)?.let(::routeToWda)
            block()
        } finally {
            release()
        }
    }

    /**
     * Picks the backend for a read that reported the given reasons. When already routed this is WDA;
     * inside a step the step is routed to WDA; otherwise WDA is started and used for this read
     * without claiming a route.
     */
    fun backendFor(logs: List<String>): IosBridge {
        val route = wda ?: return fallback
        // Both values come from one lock hold so they agree with each other.
        val (noRoute, routedCall) = synchronized(lock) { (routedTo == null) to (activeCalls > 0) }
        if (!noRoute) return route.bridge
        val reason = pickReason(logs)
        if (routedCall) {
            routeToWda(reason)
            return route.bridge
        }
        // Outside a step routedTo stays null, so later reads and peekBackend still treat the SDK
        // as active.
        logFallback(reason)
        route.runner.start(udid)
        log.incrementCounter("wdaRouted:$reason")
        return route.bridge
    }

    /**
     * For an absence check on a truncated SDK tree inside a step: routes to WDA and tells whether
     * WDA is now the active backend. False outside a step, without WDA, or when WDA fails to start.
     */
    fun isAbsentOnTruncated(): Boolean {
        if (wda == null) return false
        if (synchronized(lock) { activeCalls == 0 }) return false
        return try {
            backendFor(listOf("truncated"))
            // This is false only if routing set routedTo, or if WDA was enabled.
            !usesNativeBackend
        } catch (error: Exception) {
            // A failed start leaves the SDK's own answer in place.
            AppLogger.w(TAG, "WDA didn't start on $udid for an absence check on a truncated hierarchy", error)
            false
        }
    }

    private val lock = Any()
    private var cachedKind: InAppSdkCapabilities? = null
    private var generation: Long = 0L
    private var routedTo: String? = null
    private var routeTimer: AccessibilityListener.StepTimer? = null
    private var activeCalls: Int = 0

    /** Forgets the cached SDK capabilities so the next step reads them again. */
    fun invalidate() {
        synchronized(lock) {
            cachedKind = null
            generation++
        }
    }

    /** Why this step must run on WDA instead, or null when the SDK executes it honestly. */
    private fun chooseRoute(step: StepKind, targetedNow: Boolean): String? {
        val requiredCommand = step.commandName
        if (requiredCommand != null && !resolveBackendKind().supports(requiredCommand)) return requiredCommand
        // Direct touches check whether they land on content the SDK can read but not act on.
        if (targetedNow && resolveBackendKind().reportsForeignContent) {
            // A null or empty list means nothing foreign is under the touch, so the step stays on
            // the SDK.
            val logs = fallback.getForeignContent(trackedAppIds())
                ?.takeIf { it.isNotEmpty() }
                ?: return null
            return pickReason(logs)
        }
        return null
    }

    /** Reads the SDK's capabilities from its /status answer and caches them until invalidated. */
    private fun resolveBackendKind(): InAppSdkCapabilities {
        val resolvedGeneration = synchronized(lock) {
            // This return leaves resolveBackendKind itself, since synchronized is inline.
            cachedKind?.let { return it }
            generation
        }
        // The start and /status read run outside the lock so other callers aren't blocked on
        // device I/O.
        starter.start(udid)
        val status = fallback.getStatus()
            ?: throw E2eExecutionException(
                "In-app SDK on $udid didn't answer /status " +
                    "(see the app log for the cause), so this step's backend can't be chosen",
            )
        val parsed = InAppSdkCapabilities.parse(status)
        // If invalidate ran meanwhile, the result is returned but not cached, so a stale answer
        // can't outlive the invalidation.
        synchronized(lock) { if (generation == resolvedGeneration) cachedKind = parsed }
        return parsed
    }

    private fun routeToWda(reason: String) {
        val route = wda ?: return
        // The time spent routed is reported as wdaRoutedMs when the outermost step ends.
        logFallback(reason)
        // WDA starts before routedTo is set, so a failed start leaves no route behind.
        route.runner.start(udid)
        synchronized(lock) {
            routedTo = reason
            routeTimer = log.startTimer()
        }
        log.incrementCounter("wdaRouted:$reason")
        onRouteChanged()
    }

    private fun release() {
        val elapsed = synchronized(lock) {
            // Only the last call to finish clears the route; inner calls and unrouted steps return
            // here without calling onRouteChanged.
            activeCalls--
            if (activeCalls > 0 || routedTo == null) return
            routedTo = null
            routeTimer.also { routeTimer = null }
        }
        // The timer is stopped outside the lock.
        elapsed?.stop()?.let { log.set("wdaRoutedMs", it) }
        onRouteChanged()
    }

    /** Reasons already logged, so each fallback reason is logged once. */
    private val loggedReasons = HashSet<String>()

    private fun logFallback(reason: String) {
        // add returns false for a reason already seen, so each reason is logged at most once per
        // router.
        if (!synchronized(loggedReasons) { loggedReasons.add(reason) }) return
        val why = when (reason) {
            "web" -> "a web page the in-app SDK can't read is on screen"
            "remote" -> "a screen hosted by another process is on screen, which the in-app SDK can't read"
            "truncated" -> "the in-app SDK cut a large view hierarchy short, so absence checks on it read the whole screen through WDA"
            else -> "the in-app SDK in this app doesn't perform '$reason' as a real touch"
        }
        AppLogger.i(
            TAG,
            "WDA fallback engaged on $udid: $why. Routed steps show wdaRoutedMs in their timings",
        )
    }

    /** "remote" wins over the other reasons; an empty list counts as web content. */
    private fun pickReason(logs: List<String>): String =
        if ("remote" in logs) "remote" else logs.firstOrNull() ?: "web"

    companion object {
        private const val TAG = "IosBackendRouter"
    }
}
