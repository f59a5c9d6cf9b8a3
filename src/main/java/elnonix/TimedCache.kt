package elnonix

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Named runs and cached values bounded by [ttlMs]: a run is waited for at most [ttlMs], and a loaded
 * value is reused for [ttlMs].
 */
class TimedCache(private val ttlMs: Long) {
    private class Entry(val value: String, val loadedAtMs: Long)

    private val entries = ConcurrentHashMap<String, Entry>()

    // The run in flight for each name.
    private val running = ConcurrentHashMap<String, FutureTask<String?>>()

    /**
     * Runs [action] for [name] in the background and waits up to [ttlMs] for its result; null when it
     * takes longer (the run goes on, and a later call for [name] waits for it). While a run for [name]
     * is in flight, a call waits for that run instead of starting another. A failure of [action] is
     * thrown here.
     */
    fun runWithTimeout(name: String, action: () -> String?): String? {
        val task = FutureTask(action)
        val run = running.putIfAbsent(name, task) ?: task.also {
            executor.execute {
                try {
                    task.run()
                } finally {
                    running.remove(name, task)
                }
            }
        }
        return try {
            run.get(ttlMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            null
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /** Blocks until the run in flight for [name], if any, has ended. */
    fun waitFor(name: String) {
        val run = running[name] ?: return
        runCatching { run.get() }
    }

    /**
     * The value stored for [key] when it is younger than [ttlMs], else the one [loader] gives, stored
     * for the next calls. A null from [loader] is returned and not stored.
     */
    fun getOrLoad(key: String, loader: () -> String?): String? {
        entries[key]?.takeIf { System.currentTimeMillis() - it.loadedAtMs < ttlMs }?.let { return it.value }
        val value = loader() ?: return null
        entries[key] = Entry(value, System.currentTimeMillis())
        return value
    }

    /** Drops the value stored for [key]. */
    fun invalidate(key: String) {
        entries.remove(key)
    }

    private companion object {
        val executor = Executors.newCachedThreadPool { task ->
            Thread(task, "timed-cache").apply { isDaemon = true }
        }
    }
}
