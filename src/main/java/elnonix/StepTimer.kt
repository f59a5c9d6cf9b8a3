package elnonix

/**
 * Times each named step of the scenario and records the wall-clock milliseconds spent in it.
 * Purely a diagnostic aid — it has no effect on execution and is safe to leave always on.
 */
internal class StepTimer {

    private val timings = LinkedHashMap<String, Long>()

    /** Runs [block], recording its elapsed time under [name]; rethrows any failure unchanged. */
    fun <T> measure(name: String, block: () -> T): T {
        // nanoTime is monotonic, so a clock change during a step cannot make the duration negative
        // or inflated.
        val started = System.nanoTime()
        return try {
            block()
        } finally {
            // Recorded in finally so a step that throws still gets a timing entry.
            record(name, started)
        }
    }

    /** Stores the milliseconds elapsed since [startedNanos] under [name], replacing any earlier value. */
    fun record(name: String, startedNanos: Long) {
        // Integer division truncates, so 1_999_999 ns is recorded as 1 ms.
        timings[name] = (System.nanoTime() - startedNanos) / 1_000_000
    }

    /** The recorded timings, for attaching to the run result. */
    fun snapshot(): Map<String, Long> = timings.toMap()
}
