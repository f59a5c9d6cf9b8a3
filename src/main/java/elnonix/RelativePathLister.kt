package elnonix

/**
 * Lists files under an app's relative payload directory (e.g.
 * `Library/Preferences`) on the simulator or a physical device.
 */
internal object RelativePathLister {
    /**
     * Lists the files under [path] for [bundleId], with any leading `./` removed.
     * [onDevice] selects the device backend instead of the simulator one.
     */
    fun listRelativePaths(bundleId: String, onDevice: Boolean, path: String): List<String> {
        val files = (if (onDevice) DeviceAppFiles(bundleId, DevicectlSimctlBridge())
        else SimulatorAppFileStore(bundleId, SimctlRunner))
            .listFiles(path, AppContainer.DATA)
        return files.map { it.relPath.removePrefix("./") }
    }
}
