package elnonix

import ge.devtool.app.storage.AppLogger

/**
 * Cached state of an iOS driver: the launched and foreground app ids, the running-app list and the
 * view hierarchy.
 */
class IosDriverState(
    private val dumper: ElementFinder,
    private val cacheTtlMs: Long,
    private val runningAppsProvider: () -> List<String>,
    val metrics: AccessibilityListener,
) {
    /** The app the flow launched. */
    @Volatile
    var launchedAppId: String? = null

    /** The app in the foreground. */
    @Volatile
    var foregroundAppId: String? = null

    /** Result of [runningAppsProvider], kept until [clearRunningAppsCache]. */
    @Volatile
    private var runningAppsCache: List<String>? = null

    /**
     * Null before the first dump and after reset.
     */
    @Volatile
    private var hierarchyCache: ViewHierarchy? = null

    /**
     * Wall-clock time of the last dump, used for the TTL check in loadHierarchy.
     */
    @Volatile
    private var hierarchyCachedAt: Long = 0L

    /** Set when the screen may have changed since the last dump; starts dirty. */
    @Volatile
    var dirty: Boolean = true

    @Volatile
    var lastActivityMs: Long = 0L

    /** Memoised element lookups over the hierarchy, with a callback that marks the cache dirty. */
    val hierarchyMemo: HierarchyMemo<ViewHierarchy> = newHierarchyMemo { markDirty() }

    /** The flow's [InterruptionHandler], tried when a dialog intercepts a tap. */
    val interruptions = InterruptionHandler.Registry()

    /** The raw JSON of the current view hierarchy; see [loadHierarchy]. */
    fun getHierarchyDump(bridge: IosBridge, allowCached: Boolean): String =
        loadHierarchy(bridge, allowCached).rawJson

    /**
     * Defaults to no caching, so callers that omit the flag always dump.
     */
    fun getHierarchy(bridge: IosBridge, allowCached: Boolean = false): IosWdaParsedHierarchy =
        loadHierarchy(bridge, allowCached).tree

    /**
     * The current view hierarchy. With [allowCached], a clean cached hierarchy no older than [cacheTtlMs]
     * is returned without a new dump.
     */
    fun loadHierarchy(bridge: IosBridge, allowCached: Boolean): ViewHierarchy {
        val cached = hierarchyCache
        if (allowCached && !dirty && cached != null) {
            // A negative age, from the clock stepping back, fails the range check and forces a
            // dump. With a TTL of 500, an age of 600 also dumps.
            val age = System.currentTimeMillis() - hierarchyCachedAt
            if (age in 0..cacheTtlMs) {
                metrics.incrementCounter("hierarchyCacheHits")
                return cached
            }
        }
        // The first argument is evaluated before memo runs, so reaching this line always performs
        // one dump.
        return hierarchyMemo.memo(fetchHierarchy(bridge)) { fetchHierarchy(bridge) }
    }

    private fun fetchHierarchy(bridge: IosBridge): ViewHierarchy {
        // Read before the dump, because its token is sent with the request and checked against the
        // answer.
        val previous = hierarchyCache
        // Scope the dump to the tracked apps; the previous token lets the device answer that nothing changed.
        val apps = trackedAppIds()
        val measureStart = metrics.startTimer()
        val json = try {
            bridge.pageSource(apps, previous?.token)
        } finally {
            // In finally, so the elapsed time is recorded even when pageSource throws.
            metrics.recordElapsed("hierarchyDumpMs", measureStart)
        }
        // A short "unchanged" answer keeps the previous object, so its already parsed tree is
        // reused.
        val reused = previous != null && ViewHierarchy.isUnchanged(json, previous.token)
        val tree = when {
            previous != null && reused -> previous
            // Byte-identical JSON also keeps the previous object, which avoids parsing again.
            previous != null && previous.rawJson == json -> previous
            else -> ViewHierarchy(json, dumper).also { fresh ->
                // A truncated dump misses elements that finders then can't see, so say so.
                fresh.truncationReason?.let { reason ->
                    AppLogger.w(
                        "IosDriverState",
                        "Partial view hierarchy from the device ($reason); " +
                            "elements past the limit are missing",
                    )
                }
            }
        }
        // These lines run only after pageSource returns. A throwing dump leaves the cache,
        // timestamp and dirty flag as they were.
        hierarchyCache = tree
        hierarchyCachedAt = System.currentTimeMillis()
        dirty = false
        return tree
    }

    /**
     * Identifiers of the apps a hierarchy dump is scoped to: the foreground app and the launched app.
     * Without a foreground app, and unless the launched app passes [AppRegistry.isKnownApp], the running
     * apps are added as well.
     */
    fun trackedAppIds(): List<String> {
        // distinct() keeps a single id when the foreground and launched apps are the same.
        val tracked = listOfNotNull(foregroundAppId, launchedAppId).distinct()
        // A known launched app is enough on its own, which skips the running-apps query.
        return if (foregroundAppId != null || launchedAppId?.let { AppRegistry.isKnownApp(it) } == true) {
            tracked
        } else {
            // No foreground app known: add the running apps.
            (tracked + queryRunningApps()).distinct()
        }
    }

    private fun queryRunningApps(): List<String> {
        // Any cached list, even an empty one, is returned until clearRunningAppsCache.
        runningAppsCache?.let { return it }
        val apps = try {
            runningAppsProvider()
        } catch (e: Exception) {
            AppLogger.w("IosDriverState", "couldn't list the running apps", e)
            // A failure is not cached, so the next call asks again.
            return emptyList()
        }
        // Cached until clearRunningAppsCache.
        runningAppsCache = apps
        return apps
    }

    fun clearRunningAppsCache() {
        runningAppsCache = null
    }

    /**
     * Marks the cached hierarchy stale so the next read dumps again.
     */
    fun markDirty() {
        dirty = true
    }

    /**
     * Marks the cache stale and drops the cached hierarchy.
     */
    fun reset() {
        dirty = true
        hierarchyCache = null
    }
}
