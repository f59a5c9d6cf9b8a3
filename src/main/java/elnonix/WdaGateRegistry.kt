package elnonix

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide registry of [WdaGate], one per resolved device id.
 *
 * `"booted"` is resolved (via a cached lookup) to the booted simulator's udid, so the
 * generic `booted` path and a named-device path for the same simulator share one gate.
 */
object WdaGateRegistry {
    private val gates = ConcurrentHashMap<String, WdaGate>()

    /** Resolves the booted simulator's udid for a `booted` request; null when it cannot be resolved. */
    @Volatile
    var udidSupplier: () -> String? = ::fetchBootedDeviceId

    /** Last lookup result with the time it was taken; reused for 10 seconds. */
    @Volatile private var bootedCache: Pair<Long, String?>? = null

    fun gateFor(deviceId: String): WdaGate {
        val resolved = resolveDeviceId(deviceId)
        // computeIfAbsent yields a single gate per key even when first calls race.
        return gates.computeIfAbsent(resolved) { WdaGate(it) }
    }

    /**
     * Canonical gate key: a concrete udid stays as-is, while `"booted"` is
     * resolved to the booted simulator's udid. Falls back to the literal
     * `"booted"` (its own gate) when that cannot be resolved.
     */
    fun resolveDeviceId(deviceId: String): String = normalizeDeviceId(deviceId) ?: "booted"

    /**
     * Returns the canonical udid, resolving `"booted"` (or a blank id) from [udidSupplier];
     * null when that alias cannot be resolved to a concrete device.
     */
    fun normalizeDeviceId(deviceId: String): String? = when {
        // A blank id is resolved like "booted".
        deviceId.isNotBlank() && deviceId != "booted" -> deviceId
        else -> cachedBootedId()?.takeIf { it.isNotBlank() }
    }

    private fun cachedBootedId(): String? {
        val now = System.nanoTime()
        val cached = bootedCache
        // 10_000_000_000 ns is 10 s. A null result is cached as well, so a failed lookup is not
        // retried within that window.
        if (cached != null && now - cached.first < 10_000_000_000L) return cached.second
        val fresh = udidSupplier()
        // Concurrent callers may each run the supplier; the last write wins.
        bootedCache = now to fresh
        return fresh
    }

    private fun fetchBootedDeviceId(): String? = runCatching { DeviceLister().findBootedDeviceId() }.getOrNull()
}
