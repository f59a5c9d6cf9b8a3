package elnonix

/**
 * The runner lifecycle a starter drives.
 */
interface Runner {

    /**
     * Whether the runner is ready to serve requests. True by default.
     */
    val isReady: Boolean get() = true

    /** Starts the runner for [udid]. Throws when it cannot start. */
    fun start(udid: String)

    /**
     * Timings the runner measured, keyed by stage. Empty by default.
     */
    fun getTimings(): Map<String, Long> = emptyMap()

    /**
     * The runner's most recent failure, or null.
     */
    val lastError: String? get() = null

    /**
     * Whether the runner itself is reachable. True by default.
     */
    val isHealthy: Boolean get() = true

    /**
     * Receives the app the flow now targets. Does nothing by default.
     */
    fun onTargetChanged(appId: String?) {}

    /**
     * Receives the app that was just launched. Does nothing by default.
     */
    fun onAppLaunched(appId: String) {}
}
