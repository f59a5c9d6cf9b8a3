/*
 * Compiles the driver test bundle for physical iOS devices by running xcodebuild build-for-testing
 * with automatic code signing. The command is built from fixed project settings plus the team ID
 * and an optional bundle identifier, then run blocking with a timeout. Any unsuccessful run
 * becomes an E2eExecutionException carrying the end of the output.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Builds the `ElnoNixDriver` build-for-testing bundle for physical iOS
 * devices, signed automatically for the resolved development team.
 */
internal object IosDeviceBuilder : AppInstaller {
    /**
     * Upper bound handed to ProcessRunner.runBlocking for a single build.
     */
    private val BUILD_TIMEOUT: Duration = 5.minutes

    override fun build(
        workDir: File,
        derivedDataDir: File,
        team: IosDeveloperTeam,
    ) {
        // Creates the derived data directory and any missing parents before xcodebuild writes its
        // products there.
        derivedDataDir.mkdirs()
        val command = buildList {
            add(ProcessRunner.resolveCommand("xcodebuild"))
            add("-project"); add("DevtoolIosWda.xcodeproj")
            add("-scheme"); add("ElnoNixDriver")
            add("-configuration"); add("Release")
            add("-sdk"); add("iphoneos")
            add("-destination"); add("generic/platform=iOS")
            add("-derivedDataPath"); add(derivedDataDir.absolutePath)
            // -allowProvisioningUpdates lets xcodebuild obtain provisioning
            // profiles for automatic signing.
            add("-allowProvisioningUpdates")
            add("build-for-testing")
            add("CODE_SIGNING_ALLOWED=YES")
            add("CODE_SIGN_STYLE=Automatic")
            // The team ID drives automatic signing and is the one value always taken from team.
            add("DEVELOPMENT_TEAM=${team.teamId}")
            add("SUPPORTED_PLATFORMS=iphoneos iphonesimulator")
            // Only added when the team supplies an override; otherwise the project's own bundle
            // identifier stays in effect.
            team.bundleIdOverride?.let { add("PRODUCT_BUNDLE_IDENTIFIER=$it") }
        }
        val buildOutput = ProcessRunner.runBlocking(
            command = command,
            workingDir = workDir,
            timeout = BUILD_TIMEOUT,
            mergeStderr = true,
        )
        if (!buildOutput.isSuccess) {
            // Keeps at most the last 4,000 characters of the merged output, e.g. a
            // 10,000-character log keeps characters 6,000 to 9,999, so the exception message stays
            // bounded.
            val tail = buildOutput.combinedOutput.takeLast(4_000)
            throw E2eExecutionException(
                "xcodebuild build-for-testing for iOS device failed " +
                    "(exit=${buildOutput.exitCode}). Output:\n$tail",
            )
        }
    }
}
