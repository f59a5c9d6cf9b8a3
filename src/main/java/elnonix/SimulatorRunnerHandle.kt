/*
 * Runner tied to one simulator UDID that delegates start-up to a shared slot. resolveUdid caches
 * the slot's resolved UDID, which start and refresh pass to acquire, and lastError stays null
 * until then. Each acquire replaces the stored timings, and refresh forces a new acquire.
 */
package elnonix

class SimulatorRunnerHandle(
    udid: String,
    private val request: DriverRequest,
    private val slot: SimulatorRunnerSlot = SimulatorRunnerRegistry.instance.defaultSlot
) : Runner {

    private val udid = udid
    val simulator: SimulatorRunnerSlot get() = slot
    val generation: Long get() = slot.currentGeneration

    @Volatile private var resolvedUdid: String? = null
    override val lastError: String? get() = resolvedUdid?.let { slot.exitOutputFor(it) }

    @Volatile private var timingsCache: Map<String, Long> = emptyMap()
    override fun getTimings(): Map<String, Long> = timingsCache
    /**
     * Healthy unless the request is external and the slot's active run state is true.
     */
    override val isHealthy: Boolean get() = !request.isExternal || !slot.config.activeRunState.state.value

    override fun start(udid: String) {
        require(udid.isNotBlank()) { "iOS simulator UDID must not be blank" }
        require(udid == this.udid) { "This runner handle drives ${this.udid}, not $udid" }
        timingsCache = slot.acquire(request, resolveUdid())
    }

    fun refresh() {
        timingsCache = slot.acquire(request, resolveUdid(), force = true)
    }

    fun resolveUdid(): String = resolvedUdid ?: slot.resolveUdid(udid).also { resolvedUdid = it }
}
