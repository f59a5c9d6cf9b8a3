package elnonix

/**
 * Shared string cache keyed by request, backed by a [TimedCache] with a
 * 2 s TTL.
 */
internal object ResultCache {
    /**
     * There is a single instance per JVM, so every caller shares the same entries and the same
     * 2,000 ms TTL.
     */
    private val cache = TimedCache(ttlMs = 2_000L)

    fun getOrLoad(key: String, loader: () -> String?): String? = cache.getOrLoad(key, loader)

    fun invalidate(key: String) {
        cache.invalidate(key)
    }
}
