package elnonix

/**
 * Creates [WdaStarter]s for sessions and hands them over to their background start.
 */
class SessionRegistry(
    private val config: SimulatorRunnerRegistry = SimulatorRunnerRegistry.instance,
) {

    /**
     * Creates a [WdaStarter] for [sessionId] whose runner is a [SimulatorRunnerHandle]
     * built from [request] and the registry's default slot.
     */
    fun register(sessionId: String, request: DriverRequest): WdaStarter =
        WdaStarter.fromRunner(
            sessionId,
            SimulatorRunnerHandle(sessionId, request, config.defaultSlot),
            config.defaultSlot.config.url,
        )

    /**
     * Starts [wda] in the background for [sessionId].
     *
     * Nothing is started if the starter's runner is not a [SimulatorRunnerHandle],
     * if its UDID cannot be resolved, or if the simulator rejects that UDID.
     *
     * @return `true` if the background start was launched, `false` otherwise.
     */
    fun attach(sessionId: String, wda: WdaStarter): Boolean {
        val slot = wda.runner
        if (slot !is SimulatorRunnerHandle) return false

        // Any exception from resolveUdid is swallowed and, like a null UDID, returns false before
        // anything is reserved.
        val udid = runCatching { slot.resolveUdid() }.getOrNull() ?: return false

        if (!slot.simulator.reserve(udid)) return false

        // The UDID stays reserved until this callback runs, since release happens only here.
        wda.startInBackground(sessionId) { success ->
            releaseUdid(slot, udid, success)
        }
        return true
    }

    /**
     * Runs when the background start finishes: releases the simulator's reservation
     * of [udid] regardless of the outcome.
     */
    private fun releaseUdid(slot: SimulatorRunnerHandle, udid: String, success: Boolean) {
        slot.simulator.release(udid)
    }

    companion object {
        /**
         * Built once, on first use of the companion, with SimulatorRunnerRegistry.instance.
         */
        private val DEFAULT = SessionRegistry()

        @JvmStatic
        fun getDefault(): SessionRegistry = DEFAULT
    }
}
