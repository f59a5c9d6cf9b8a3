package elnonix

/**
 * Sends calls to [secondary] while [selector] reports, otherwise to [primary].
 * Target and launch notices always go to [primary].
 */
internal class DualRouter(
    private val primary: Runner,
    private val secondary: Runner,
    private val selector: InAppSdkAutoFallback,
) : Runner {
    /**
     * Re-evaluated on every call, so a change in selector.isReported reroutes the next access
     * without restarting anything.
     */
    private fun active(): Runner = if (selector.isReported) secondary else primary

    override val isReady: Boolean get() = active().isReady

    override fun start(target: String) {
        // isReported is read separately at each check. Exactly one runner starts only if the value
        // stays the same between the two reads.
        if (!selector.isReported) primary.start(target)
        if (selector.isReported) secondary.start(target)
    }

    override fun onAppLaunched(appId: String) = primary.onAppLaunched(appId)

    override fun onTargetChanged(appId: String?) = primary.onTargetChanged(appId)

    override val isHealthy: Boolean get() = active().isHealthy

    override val lastError: String? get() = active().lastError

    override fun getTimings(): Map<String, Long> = active().getTimings()
}
