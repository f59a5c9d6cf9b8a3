package elnonix

import ge.devtool.app.storage.AppLogger

/**
 * The per-session timing and counter sink: named values that the session's parts set, add to and
 * time while steps run. Purely diagnostic: no step's outcome depends on it.
 */
class AccessibilityListener {

    /**
     * Every read and write locks this map, so parts of the session may record from different
     * threads; insertion order carries into snapshot.
     */
    private val values = LinkedHashMap<String, Long>()

    /** Stores [value] under [name], replacing any earlier value. */
    fun set(name: String, value: Long) {
        synchronized(values) { values[name] = value }
    }

    /** Adds [value] to the value under [name] (missing counts as 0). */
    fun add(name: String, value: Long) {
        // Read and write happen under one lock, so concurrent adds to the same name are never
        // lost.
        synchronized(values) { values[name] = (values[name] ?: 0L) + value }
    }

    /** Counts one more occurrence of [name]. */
    fun incrementCounter(name: String) {
        add(name, 1L)
    }

    /** Starts a [StepTimer]; hand it to [recordElapsed] (or call [StepTimer.stop]) when the work ends. */
    fun startTimer(): StepTimer = StepTimer()

    /** Adds the milliseconds since [started] to the value under [name]. */
    fun recordElapsed(name: String, started: StepTimer) {
        add(name, started.stop())
    }

    /** Runs [block], adding its elapsed milliseconds under [name]; rethrows any failure unchanged. */
    fun <T> measure(name: String, block: () -> T): T {
        val started = startTimer()
        try {
            return block()
        } finally {
            // Runs in finally, so time spent in a block that throws is recorded too.
            recordElapsed(name, started)
        }
    }

    /** Wraps the sleep function [sleep] so the milliseconds spent in it add up under [name]. */
    fun timedSleep(sleep: (Long) -> Unit, name: String): (Long) -> Unit =
        { ms -> measure(name) { sleep(ms) } }

    /** Logs a free-form diagnostic remark about the running step. */
    fun note(message: String) {
        AppLogger.d(TAG, message)
    }

    /** The values recorded so far, for attaching to the step result. */
    fun snapshot(): Map<String, Long> = synchronized(values) { values.toMap() }

    /** A timer started by [startTimer]. */
    class StepTimer internal constructor() {
        /**
         * nanoTime is unaffected by wall-clock changes; stop never resets this, so each call
         * returns the time since creation.
         */
        private val startedNanos = System.nanoTime()

        /** The milliseconds elapsed since the timer was started. */
        fun stop(): Long = (System.nanoTime() - startedNanos) / 1_000_000
    }

    private companion object {
        const val TAG = "Timings"
    }
}
