package elnonix

/**
 * [Runner] backed by the shared [PhysicalIosDriver] session of one device.
 */
class IosWdaRunnerHandle(
    private val udid: String,
    private val handle: DriverRequest,
    val session: PhysicalIosDriver = DriverRegistry.getDefault().driverFor(udid),
) : Runner {

    @Volatile private var timestamps: Map<String, Long> = emptyMap()

    /**
     * Base URL of the session's tunnel. Throws if [ensureStarted] has
     * not been called yet.
     */
    val currentBaseUrl: String
        get() = session.tunnelAddress
            ?: error("Call ensureStarted() before reading currentBaseUrl")

    val sessionCreatedAt: Long get() = session.getResetCount()
    fun sessionKey(): String? = session.refreshTunnelAddress()

    /**
     * Checks that [requestedUdid] is this handle's device and makes sure the
     * session is ready.
     */
    override fun start(requestedUdid: String) {
        require(requestedUdid.isNotBlank()) { "iOS physical-device UDID must not be blank" }
        require(requestedUdid == udid) {
            "This runner handle drives $udid, not $requestedUdid"
        }
        timestamps = session.ensureDriverReady(handle)
    }

    /** Forces the session to be rebuilt. */
    fun refresh() {
        timestamps = session.ensureDriverReady(handle, force = true)
    }

    override val isHealthy: Boolean get() = !handle.isExternal || !session.settings.activeRunState.state.value
    override val lastError: String? get() = session.findExitedProcessLog()
    override fun getTimings(): Map<String, Long> = timestamps
}
