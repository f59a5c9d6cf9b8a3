package ge.devtool.app.storage

import elnonix.HomeDirectory
import java.io.File

/** Folders under the app's home (`~/.elnonix`). */
object AppPaths {
    /** Working folder of the iPhone Driver builds and logs. */
    fun w(): File = dir("wda")

    /** Data folder of the simulator Driver (runner bundles, install hashes, logs). */
    fun dataDir(): File = dir("data")

    /** Folder of the in-app SDK and Driver port markers. */
    fun sdkDir(): File = dir("sdk")

    private fun dir(name: String): File = File(HomeDirectory.INSTANCE.directory(), name).apply { mkdirs() }
}
