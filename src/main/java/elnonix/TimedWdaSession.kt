/*
 * Wraps a Runner so start is passed through timings.measure as "wdaEnsureMs" and the delegate's
 * own timing map is copied into the listener under prefixed names. Every other member forwards to
 * the delegate.
 */
package elnonix

internal class TimedWdaSession(
    private val delegate: Runner,
    private val timings: AccessibilityListener,
) : Runner {
    override fun start(target: String) {
        val before = delegate.getTimings()
        timings.measure("wdaEnsureMs") { delegate.start(target) }
        recordMetrics(before)
    }

    /**
     * Skips recording when the map is empty or is the same instance as before start. If any key is
     * a launch key, "wdaStartMs" gets the sum of all values and the prefix is "wda", otherwise
     * "wdaCheck": {"probe": 12} without a launch key sets "wdaCheckProbe" = 12.
     */
    private fun recordMetrics(before: Map<String, Long>) {
        val after = delegate.getTimings()
        if (after.isEmpty() || after === before) return
        val startMetrics = after.keys.any { it in LaunchTimingKeys.getLaunchKeys() }
        if (startMetrics) {
            timings.set("wdaStartMs", after.values.sum())
        }
        val prefix = if (startMetrics) "wda" else "wdaCheck"
        for ((key, ms) in after) {
            val suffix = key.replaceFirstChar { it.uppercase() }
            timings.set(prefix + suffix, ms)
        }
    }

    override val isReady: Boolean
        get() = delegate.isReady

    override fun getTimings(): Map<String, Long> = delegate.getTimings()

    override val lastError: String? get() = delegate.lastError

    override val isHealthy: Boolean
        get() = delegate.isHealthy

    override fun onTargetChanged(appId: String?) {
        delegate.onTargetChanged(appId)
    }

    override fun onAppLaunched(appId: String) {
        delegate.onAppLaunched(appId)
    }
}
