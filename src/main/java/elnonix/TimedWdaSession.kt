package elnonix

private class TimedWdaSession(
    private val delegate: Runner,
    private val timings: AccessibilityListener,
) : Runner {
    override fun start(target: String) {
        val before = delegate.getTimings()
        timings.time("wdaEnsureMs") { delegate.start(target) }
        recordMetrics(before)
    }

    private fun recordMetrics(before: Map<String, Long>) {
        val after = delegate.getTimings()
        if (after.isEmpty() || after === before) return
        val startMetrics = after.keys.any { it in LaunchTimingKeys.launchKeys }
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

    override fun getLastError(): String? = delegate.getLastError()

    override val isHealthy: Boolean
        get() = delegate.isHealthy

    override fun onOutput(line: String?) {
        delegate.onOutput(line)
    }

    override fun onStatus(status: String) {
        delegate.onStatus(status)
    }
}
