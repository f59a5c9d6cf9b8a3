package elnonix

import java.io.File

/**
 * Files of an XCUITest runner build: its product root, the runner app and the `xctestrun` file.
 */
data class PhysicalRunnerBundle(
    val productRoot: File,
    val runnerApp: File,
    val xctestrun: File,
)
