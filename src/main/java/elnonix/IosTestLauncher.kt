package elnonix

import ge.devtool.app.util.ProcessRunner
import java.io.File

/**
 * Launches `xcodebuild test-without-building` against a prepared xctestrun
 * bundle on a physical device and returns its [Process] handle. All output is
 * appended to the requested log file.
 */
internal object IosTestLauncher : ConfiguredProcessLauncher {
    /**
     * The launched runner receives the port through `TEST_RUNNER_PORT` and the
     * development team through `DEVELOPMENT_TEAM`.
     */
    override fun launch(
        workDir: File,
        xctestrunFile: File,
        deviceId: String,
        port: Int,
        team: IosDeveloperTeam,
        logFile: File,
    ): Process {
        // parentFile is null for a bare file name. The directory is created so that appendTo can
        // open the log.
        logFile.parentFile?.mkdirs()
        val command = listOf(
            ProcessRunner.resolveCommand("xcodebuild"),
            "test-without-building",
            "-xctestrun", xctestrunFile.absolutePath,
            "-destination", "platform=iOS,id=$deviceId",
            "-allowProvisioningUpdates",
        )
        val builder = ProcessBuilder(command)
            .directory(workDir)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
        val env = builder.environment()
        // PATH is replaced with ProcessRunner.buildPath(), so the child does not depend on the
        // JVM's inherited PATH.
        env["PATH"] = ProcessRunner.buildPath()
        env["TEST_RUNNER_PORT"] = port.toString()
        env["DEVELOPMENT_TEAM"] = team.teamId
        // Returns without waiting. The caller owns the running process and must stop it.
        return builder.start()
    }
}
