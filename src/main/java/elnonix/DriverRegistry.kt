/*
 * Keeps one PhysicalIosDriver per UDID, created lazily on first request, with every driver sharing
 * one DriverConfig. snapshotDrivers switches the registry into shutdown mode, after which any
 * driver that driverFor hands out has its process taken and killed at once.
 */
package elnonix

import java.util.concurrent.ConcurrentHashMap

class DriverRegistry(
    private val settingsFactory: () -> DriverConfig = { DriverConfig() },
) {
    // The config is built when the first driver is created, not when the registry is constructed.
    private val settingsLazy = lazy(settingsFactory)
    private val settings: DriverConfig by settingsLazy

    private val drivers = ConcurrentHashMap<String, PhysicalIosDriver>()

    @Volatile
    private var listed = false

    fun driverFor(udid: String): PhysicalIosDriver {
        val driver = drivers.computeIfAbsent(udid, ::createDriver)
        // Once the drivers have been handed out for shutdown, newly requested ones are stopped right away.
        if (listed) {
            driver.takeProcess().also { process ->
                driver.terminateProcess(process, System.nanoTime())
            }
        }
        return driver
    }

    fun snapshotDrivers(): List<PhysicalIosDriver> {
        // The flag is set before listing. A driver added concurrently is then either in the
        // returned list or killed by driverFor.
        listed = true
        return listDrivers()
    }

    fun listDrivers(): List<PhysicalIosDriver> = drivers.values.toList()

    private fun createDriver(udid: String): PhysicalIosDriver {
        return PhysicalIosDriver(udid, settings)
    }

    companion object {
        private val defaultRegistry = DriverRegistry()

        fun getDefault(): DriverRegistry = defaultRegistry
    }
}
