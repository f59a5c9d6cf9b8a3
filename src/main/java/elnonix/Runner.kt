package elnonix

/**
 * The runner lifecycle a starter drives.
 */
interface Runner {

    /**
     * Whether the runner is ready to serve requests. True by default.
     */
    fun isReady(): Boolean = true

    /** Starts the runner for [udid]. Throws when it cannot start. */
    fun start(udid: String)

    /**
     * Timings the runner measured, keyed by stage. Empty by default.
     */
    fun getTimings(): Map<String, Long> = emptyMap()

    /**
     * The runner's most recent failure, or null.
     */
    fun getLastError(): String? = null

    /**
     * Whether the runner itself is reachable. True by default.
     */
    fun isHealthy(): Boolean = true

    /**
     * Receives one line of runner output. Does nothing by default.
     */
    fun onOutput(line: String?) {}

    /**
     * Receives a status message. Does nothing by default.
     */
    fun onStatus(status: String) {}
}
