package elnonix

import java.io.File

/** A resolved installable runner product plus, when available, the original xctestrun recipe. */
data class SimulatorRunnerBundle(
    val productRoot: File,
    val runnerApp: File,
    val xctestrun: File?,
)
