package elnonix

/**
 * Shared [TimedCache] gate, created with 2000 ms, through which named commands are run and awaited.
 */
object CommandGate {
    /**
     * Every caller shares this one gate, because it is held by a singleton object.
     */
    private val screenTimeoutGate = TimedCache(2_000L)

    fun runWithTimeout(name: String, action: () -> String?): String?
        = screenTimeoutGate.runWithTimeout(name, action)

    fun waitFor(name: String)
        = screenTimeoutGate.waitFor(name)
}
