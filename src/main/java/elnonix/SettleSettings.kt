package elnonix

/**
 * The idle and settle timeouts of a session, and the wait behind `waitForAnimations`: first the
 * in-app SDK's idle wait (when there is one), else polling the screen's hierarchy hash until two
 * reads in a row match.
 */
internal class SettleSettings(
    /** The in-app SDK's idle wait (quiet ms, longest wait ms), or null without a usable SDK. */
    private val idleWait: ((Long, Long) -> IosAppIdle?)?,
    /** Makes sure the runner is up before the screen is read. */
    private val ensureRunner: () -> Unit,
    /** A hash of the current screen, or null when it can't be read. */
    private val screenHash: () -> String?,
    private val sleep: (Long) -> Unit,
    private val pollSleep: (Long) -> Unit,
    private val timings: AccessibilityListener,
) {
    @Volatile
    private var idleTimeoutMs: Long = DEFAULT_IDLE_TIMEOUT_MS

    @Volatile
    private var settleTimeoutMs: Long = DEFAULT_SETTLE_TIMEOUT_MS

    /** Sets how long the idle wait may take; null restores the default. */
    fun setIdleTimeout(timeoutMs: Long?) {
        idleTimeoutMs = timeoutMs?.coerceAtLeast(0L) ?: DEFAULT_IDLE_TIMEOUT_MS
    }

    /** Sets how long the wait for a still screen may take; null restores the default. */
    fun setSettleTimeout(timeoutMs: Long?) {
        settleTimeoutMs = timeoutMs?.coerceAtLeast(0L) ?: DEFAULT_SETTLE_TIMEOUT_MS
    }

    /**
     * Waits until the app is idle, or else until the screen stops changing, for at most the idle
     * and settle timeouts. The time spent is recorded as `settleMs`.
     */
    fun waitForAnimations() {
        ensureRunner()
        timings.measure("settleMs") {
            val idle = idleWait?.invoke(QUIET_MS, idleTimeoutMs)
            if (idle?.idle != true) waitForStillScreen()
        }
    }

    private fun waitForStillScreen() {
        var previous = screenHash()
        if (previous == null) {
            // The screen can't be read: give animations the settle time instead.
            sleep(minOf(settleTimeoutMs, UNREADABLE_PAUSE_MS))
            return
        }
        val deadline = System.currentTimeMillis() + settleTimeoutMs
        while (System.currentTimeMillis() < deadline) {
            pollSleep(POLL_MS)
            val current = screenHash()
            if (current != null && current == previous) return
            previous = current
        }
    }

    private companion object {
        const val DEFAULT_IDLE_TIMEOUT_MS = 3_000L
        const val DEFAULT_SETTLE_TIMEOUT_MS = 3_000L

        /** How long the app must be quiet to count as idle. */
        const val QUIET_MS = 300L

        const val POLL_MS = 200L
        const val UNREADABLE_PAUSE_MS = 500L
    }
}
