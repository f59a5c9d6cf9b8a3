package elnonix

/**
 * Where a [WdaHttpClient]'s requests go: the device [udid] and the [Runner] that serves it.
 * Each request runs through [runGated], which makes sure the runner is up for [udid] first unless
 * [startRunner] is off (the caller starts the runner itself).
 */
class ClientConfig(
    val udid: String,
    private val runner: Runner,
    private val startRunner: Boolean = true,
) {
    /** Starts (or reuses) the runner for [udid], then runs [block]; a runner that can't start fails the request. */
    fun <T> runGated(block: () -> T): T {
        // Runs before every request, not once per client; with startRunner false the block runs
        // with no runner check.
        if (startRunner) runner.start(udid)
        return block()
    }
}
