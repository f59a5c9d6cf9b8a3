package elnonix

import ge.devtool.app.util.ProcessRunner
import java.io.File

/** Launches WDA via `xcodebuild test-without-building`, appending its output to a log file. */
object XcodeTestRunner : ProcessLauncher {
    override fun launch(
        projectDir: File,
        xctestrun: File,
        udid: String,
        port: Int,
        logFile: File,
    ): Process {
        // appendTo needs the parent directory to exist.
        logFile.parentFile?.mkdirs()
        val command = listOf(
            ProcessRunner.resolveCommand("xcodebuild"),
            "test-without-building",
            "-xctestrun",
            xctestrun.absolutePath,
            "-destination",
            "platform=iOS Simulator,id=$udid",
        )
        // Merges stderr into stdout so both streams land in the log in order.
        val builder = ProcessBuilder(command).directory(projectDir).redirectErrorStream(true)
            // Append so earlier output in the log file is kept.
            .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
        builder.environment()["PATH"] = ProcessRunner.buildPath()
        // Hands the port to the test process on the simulator.
        builder.environment()["SIMCTL_CHILD_PORT"] = port.toString()
        // Returns without waiting; the caller owns the running process and must stop it.
        return builder.start()
    }
}
