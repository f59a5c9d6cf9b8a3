/*
 * Compiles the driver bundle for the iOS simulator with code signing switched off, failing early
 * on hosts that are not macOS. A failed build is reported as an E2eExecutionException whose
 * message is the whole merged build output.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.storage.HostOs
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.minutes

/**
 * Builds the checked-in `ElnoNixDriver` bundle for the simulator with an
 * unsigned `xcodebuild build-for-testing`.
 */
internal object SimulatorDriverBuilder : FileCopier {
    override fun build(workDir: File, derivedDataDir: File) {
        // Checked before any process starts, so non-macOS hosts fail without invoking xcodebuild.
        if (!HostOs.isMac) {
            throw E2eExecutionException("Dev Scenario Driver can only be built on macOS with Xcode installed")
        }
        val command = listOf(
            "xcodebuild",
            "-project", "DevtoolIosWda.xcodeproj",
            "-scheme", "ElnoNixDriver",
            "-configuration", "Release",
            "-sdk", "iphonesimulator",
            "-derivedDataPath", derivedDataDir.absolutePath,
            "build-for-testing",
            "CODE_SIGNING_ALLOWED=NO",
            "CODE_SIGNING_REQUIRED=NO",
        )
        val build = ProcessRunner.runBlocking(command, workingDir = workDir, timeout = 5.minutes, mergeStderr = true)
        if (!build.isSuccess) {
            // Falls back to a fixed message when the merged output is empty or only whitespace.
            val message = build.combinedOutput.ifBlank { "Failed to build Dev Scenario Driver" }
            throw E2eExecutionException(message)
        }
    }
}
