package elnonix

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks the in-app SDK process identity per bundle id to detect restarts:
 * a bundle id reappearing with a different [InAppSdkProcess] means the app was
 * relaunched, and registered listeners are notified.
 */
class ProcessRegistry {
    private val processes = ConcurrentHashMap<String, InAppSdkProcess>()
    private val restartListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Registers a listener invoked when a bundle's in-app SDK process identity changed (see
     * [recordIdentity]).
     */
    fun addRestartListener(listener: () -> Unit) {
        restartListeners += listener
    }

    /**
     * Records the process identity reported for a bundle id. Returns the previous identity when
     * it differs from the new one, otherwise null.
     */
    fun recordIdentity(identity: InAppSdkIdentity?): InAppSdkProcess? {
        // Identities lacking a bundle id or process identity are neither recorded nor compared.
        val bundleId = identity?.bundleId ?: return null
        val current = identity.processIdentity ?: return null
        val previous = processes.put(bundleId, current)
        // A first sighting only records the bundle; an equal pid and startMs is not a restart.
        if (previous == null || previous == current) return null
        AppLogger.i("InAppSdkProcesses", "target app restarted (pid ${previous.pid} → ${current.pid}): $bundleId")
        // Listener failures are swallowed so one listener cannot stop the others or the return.
        restartListeners.forEach { runCatching { it() } }
        return previous
    }
}
