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

    fun getUiSource(refresh: Boolean = false) = bridge.getHierarchyDump(driver, refresh)

    fun getElementTree(refresh: Boolean = false) = bridge.loadHierarchy(driver, refresh)

    fun getElementList(refresh: Boolean = false) = bridge.getHierarchy(driver, refresh)

    val logs: List<String> get() = bridge.trackedAppIds()

}
