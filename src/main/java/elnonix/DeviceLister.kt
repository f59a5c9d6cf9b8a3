package elnonix

import ge.devtool.app.storage.HostOs

/**
 * Lists simulators through `simctl`.
 *
 * With the default command runner it is only available on macOS; when it is
 * unavailable it returns no devices.
 */
class DeviceLister(
    private val commandRunner: CommandRunner = SimctlRunner,
    private val available: Boolean = commandRunner !== SimctlRunner || HostOs.isMac,
) {

    /** True when this lister can list devices at all. */
    val isAvailable: Boolean
        get() = available

    /**
     * Every listed simulator, booted or not. Empty when the lister is
     * unavailable or the output yields no device list.
     */
    fun listDevices(): List<DeviceInfo> {
        // A default lister off macOS stops here, so simctl never runs.
        if (!available) return emptyList()
        val output = commandRunner.execute("list", "devices", "--json")
        // Output the parser can't turn into a device list gives an empty result, not an error.
        val parsed = DeviceListParser.parse(output).orEmpty()
        return parsed.map { DeviceInfo(it.udid, it.name, it.state) }
    }

    /** The simulators currently booted. */
    fun listBootedDevices(): List<DeviceInfo> = listDevices().filter { it.isBooted }

    /**
     * The UDID of the first booted simulator, or null when none is booted.
     */
    fun findBootedDeviceId(): String? = listBootedDevices().firstOrNull()?.udid
}
