package elnonix

/**
 * [Runner] backed by the shared [PhysicalIosDriver] session of one device.
 */
class IosWdaRunnerHandle(
    private val udid: String,
    private val request: DriverRequest,
    val session: PhysicalIosDriver = DriverRegistry.getDefault().driverFor(udid),
) : Runner {

    /**
     * Volatile so getTimings on another thread sees the map from the latest start or refresh. It
     * stays empty until then.
     */
    @Volatile private var timestamps: Map<String, Long> = emptyMap()

    /**
     * Base URL of the session's tunnel. Throws if [ensureStarted] has
     * not been called yet.
     */
    val currentBaseUrl: String
        get() = session.tunnelAddress
            ?: error("Call ensureStarted() before reading currentBaseUrl")

    val resetCount: Long get() = session.getResetCount()
    fun refreshTunnelAddress(): String? = session.refreshTunnelAddress()

    /**
     * Checks that [requestedUdid] is this handle's device and makes sure the
     * session is ready.
     */
    override fun start(requestedUdid: String) {
        require(requestedUdid.isNotBlank()) { "iOS physical-device UDID must not be blank" }
        // The handle is bound to one device. A different UDID throws before the session is
        // touched.
        require(requestedUdid == udid) {
            "This runner handle drives $udid, not $requestedUdid"
        }
        timestamps = session.ensureDriverReady(request)
    }

    /** Forces the session to be rebuilt. */
    fun refresh() {
        timestamps = session.ensureDriverReady(request, force = true)
    }

    /**
     * Non-external requests always report healthy. External ones are unhealthy while the active
     * run state is true.
     */
    override val isHealthy: Boolean get() = !request.isExternal || !session.settings.activeRunState.state.value
    override val lastError: String? get() = session.findExitedProcessLog()
    override fun getTimings(): Map<String, Long> = timestamps
}
