/*
 * Gathers one device's driver, element finder and driver state. The hierarchy getters hand the
 * driver to bridge and default to uncached reads.
 */
package elnonix

class SessionContext(
    val deviceId: String,
    private val session: Runner,
    val driver: IosBridge,
    val elementFinder: ElementFinder,
    val bridge: IosDriverState,
) {
    fun startApp() {
        session.start(deviceId)
    }

    fun getUiSource(allowCached: Boolean = false) = bridge.getHierarchyDump(driver, allowCached)

    fun getElementTree(allowCached: Boolean = false) = bridge.loadHierarchy(driver, allowCached)

    fun getElementList(allowCached: Boolean = false) = bridge.getHierarchy(driver, allowCached)

    /**
     * KeyboardInput passes this with every driver call.
     */
    val logs: List<String> get() = bridge.trackedAppIds()

}
