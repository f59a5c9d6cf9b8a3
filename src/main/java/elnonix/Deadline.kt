package elnonix

/**
 * A time limit for polling the screen: [timeoutMs] from its creation, read on [clock]. When the
 * limit passes while the screen is still changing (see [HierarchyMemo.isSettled]), the deadline
 * allows up to [SETTLE_GRACE_MS] more, so a poll doesn't give up in the middle of an animation.
 */
internal class Deadline(
    private val timeoutMs: Long,
    private val memo: HierarchyMemo<*>,
    private val clock: () -> Long,
) {
    /**
     * The clock is read once here; every later remainingMs measures from this instant.
     */
    private val start = clock()

    /** Milliseconds left before the deadline; zero or less once it has passed. */
    fun remainingMs(): Long {
        val elapsed = clock() - start
        val left = timeoutMs - elapsed
        // Example: timeout 5000, elapsed 5400. A settled screen gets -400; a still-changing one
        // gets 5000 + 1000 - 5400 = 600.
        if (left > 0 || memo.isSettled()) return left
        return timeoutMs + SETTLE_GRACE_MS - elapsed
    }

    private companion object {
        /** Extra time a still-changing screen gets to settle after the limit. */
        const val SETTLE_GRACE_MS = 1_000L
    }
}
