package elnonix

import ge.devtool.app.storage.AppLogger

/**
 * Pairs a [Runner] with the [IosBridge] steps are routed through, and starts
 * the runner ahead of routed steps.
 */
class WdaStarter(
    val runner: Runner,
    val bridge: IosBridge,
) {

    /**
     * Volatile so a thread other than the starter sees the most recently started thread.
     */
    @Volatile
    @JvmField
    var thread: Thread? = null

    /**
     * Starts the runner for [udid] on a daemon thread. [callback] receives
     * whether the start succeeded.
     */
    fun startInBackground(udid: String, callback: (Boolean) -> Unit): Thread {
        val startThread = Thread(
            {
                // runCatching catches any Throwable from start, so the callback below always runs.
                val result = runCatching { runner.start(udid) }
                if (result.isSuccess) {
                    AppLogger.i(
                        "IosWdaFallback",
                        "WDA runner on $udid started ahead of routed steps",
                    )
                }
                result.exceptionOrNull()?.let {
                    AppLogger.e(
                        "IosWdaFallback",
                        "WDA runner start ahead of routed steps failed on $udid",
                        it,
                    )
                }
                // The callback runs on the start thread, not on the caller's thread.
                callback(result.isSuccess)
            },
            "wda-background-start-$udid",
        )
        // Daemon, so a start still running won't keep the JVM from exiting.
        startThread.isDaemon = true
        // The thread is recorded before it starts, so it is visible while the start runs.
        thread = startThread
        startThread.start()
        return startThread
    }

    companion object {
        /** Builds a starter for [runner] with a WebDriverAgent bridge for [udid]. */
        fun fromRunner(udid: String, runner: Runner, baseUrl: String): WdaStarter =
            WdaStarter(
                runner,
                WdaHttpBridge(
                    baseUrlProvider = { baseUrl },
                    deviceUdid = udid,
                    clientConfig = ClientConfig(udid, runner, startRunner = false),
                ),
            )

        /**
         * Creates an [IosWdaRunnerHandle] from a [DriverRequest], wraps it as
         * the [Runner], and builds the matching bridge wired to the same handle.
         */
        fun fromRequest(udid: String, request: DriverRequest): WdaStarter {
            val handle = IosWdaRunnerHandle(udid, request)
            // The runner and bridge share one handle. The bridge reads currentBaseUrl each time
            // the provider is called, so a refresh on error changes where later requests go.
            return WdaStarter(
                handle,
                WdaHttpBridge(
                    baseUrlProvider = { handle.currentBaseUrl },
                    onError = { handle.refresh() },
                    deviceUdid = udid,
                    clientConfig = ClientConfig(udid, handle, startRunner = false),
                ),
            )
        }
    }
}
