package elnonix

/**
 * Lists files under an app's relative payload directory (e.g.
 * `Library/Preferences`) on the simulator or a physical device.
 */
internal object RelativePathLister {
    /**
     * Lists the files under [path] for [deviceId], with any leading `./` removed.
     * [onDevice] selects the device backend instead of the simulator one.
     */
    fun listRelativePaths(deviceId: String, onDevice: Boolean, path: String): List<String> {
        // Both backends list the DATA container; the backend is built fresh on every call.
        val files = (if (onDevice) DeviceAppFiles(deviceId, DevicectlSimctlBridge())
        else SimulatorAppFileStore(deviceId, SimctlRunner))
            .listFiles(path, AppContainer.DATA)
        // Only one leading "./" is removed, e.g. "./a/b" becomes "a/b".
        return files.map { it.relPath.removePrefix("./") }
    }
}
