package elnonix

/**
 * Tells a settled screen from a changing one across hierarchy reads. A read whose dump is the one
 * handed out before (the device answered "unchanged") is settled. A changed dump is read once more:
 * if that second read returns the same dump the screen has settled, otherwise it is still changing
 * and [onStale] runs so the next read dumps again instead of reusing the cache.
 */
class HierarchyMemo<T : Any>(private val onStale: () -> Unit) {
    @Volatile
    private var last: T? = null

    @Volatile
    private var settled: Boolean = false

    /** Returns the dump to use given a fresh read [value]; [reload] reads again. */
    fun memo(value: T, reload: () -> T): T {
        // Identity, not equality: only the very dump handed out before counts as unchanged; an
        // equal but new dump is read again.
        if (value === last) {
            settled = true
            return value
        }
        // Every changed dump costs a second read.
        val again = reload()
        settled = again === value
        // Keeping the second read means an identical next answer is taken as settled.
        last = again
        if (!settled) onStale()
        return again
    }

    /** Whether the dump last handed out comes from a settled screen (lookups can rely on it). */
    fun isSettled(): Boolean = settled
}

/** A [HierarchyMemo] that runs [onStale] when the screen is still changing. */
fun <T : Any> newHierarchyMemo(onStale: () -> Unit): HierarchyMemo<T> = HierarchyMemo(onStale)
