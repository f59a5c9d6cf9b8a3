/*
 * Bundles the dependencies and tunables that each device driver uses, with defaults, so the
 * launcher, probe, sleeper and tunnel resolver can be replaced.
 */
package elnonix

import ge.devtool.app.storage.AppPaths
import java.io.File

/**
 * The driver polls every 500 ms, so the default of 240 attempts gives about 120 s. One
 * activeRunState is shared by every driver built from this config.
 */
class DriverConfig(
    val baseDir: File = AppPaths.w(),
    val port: Int = 22087,
    val processLauncher: ConfiguredProcessLauncher = IosTestLauncher,
    val driverBuilder: AppInstaller = IosDeviceBuilder,
    val tunnelResolver: StringTransformer = DeviceTunnelResolver(),
    val teamIdProvider: () -> IosDeveloperTeam? = { IosTeamId.resolveConfig() },
    val readyProbe: (String) -> WdaRunnerStatus? = ::fetchStatus,
    val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    val readyAttempts: Int = 240,
    val driverSourceDir: File? = null,
    val activeRunState: ActiveRunState = ActiveRunState.create(),
)
