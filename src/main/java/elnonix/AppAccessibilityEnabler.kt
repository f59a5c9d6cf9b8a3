package elnonix

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns on application accessibility (`com.apple.Accessibility ApplicationAccessibilityEnabled`)
 * on a simulator through `simctl spawn <udid> defaults write`, once per simulator.
 * Best-effort: a failure is logged as a warning and otherwise ignored.
 */
internal class AppAccessibilityEnabler(
    private val runner: CommandRunner,
    private val enabledSimulators: MutableSet<String> = enabledSimulatorsShared,
) {
    fun enable(udid: String) {
        // The default set is shared by every instance in this process, so a simulator handled once
        // is skipped afterwards. A failed write never adds the UDID, so a later call retries it.
        if (udid in enabledSimulators) return
        try {
            runner.execute(*arrayOf(
                "spawn", udid, "defaults", "write", "com.apple.Accessibility",
                "ApplicationAccessibilityEnabled", "-bool", "true",
            ))
            enabledSimulators.add(udid) // once-ness only after the write really ran
            AppLogger.i(LOG_TAG, "enabled application accessibility on simulator $udid")
        } catch (error: Exception) {
            AppLogger.w(LOG_TAG, "couldn't enable application accessibility on simulator $udid: ${error.message}")
        }
    }

    companion object {
        /** Process-wide set of simulators already handled. */
        private val enabledSimulatorsShared: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private const val LOG_TAG = "SimulatorAppAccessibility"
    }
}
