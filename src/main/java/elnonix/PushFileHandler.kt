package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Carries out the pushFile step on an iOS simulator or a physical device.
 */
class PushFileHandler(
    private val deviceId: String,
    private val simctl: CommandRunner,
    private val driverState: IosDriverState,
    /**
     * True for a physical device. The simulator branch uses the app's data container on the
     * *host* filesystem, which doesn't exist for a phone — there the file is pushed onto
     * the device instead, which needs a development-signed build of the app installed.
     */
    private val onDevice: Boolean,
) {
    /**
     * Copies the step's file into the target app's Documents folder.
     * The target app is the step's appId, else the app in the foreground,
     * else the app the session launched.
     */
    fun pushFile(step: PushStep) {
        // The step's appId takes precedence, then the foreground app, then the launched app.
        val appId = step.appId
            ?: driverState.foregroundAppId
            ?: driverState.launchedAppId
            ?: throw E2eExecutionException(
                "pushFile on iOS needs the app that receives the file: add appId to the step or launchApp to the flow",
            )
        // The source file is checked before any device command runs.
        withSourceFile(step) { source ->
            if (onDevice) {
                pushToDevice(appId, source, step.fileName)
            } else {
                copyIntoSimulatorContainer(appId, source, step.fileName)
            }
        }
    }

    /** Simulator case: the app's data container is a real host folder, so copy into <data>/Documents. */
    private fun copyIntoSimulatorContainer(appId: String, source: File, fileName: String) {
        val container = try {
            // Trimmed so that surrounding whitespace in the command output doesn't end up in the
            // path.
            simctl.execute("get_app_container", deviceId, appId, "data").trim()
        } catch (e: RuntimeException) {
            throw E2eExecutionException(
                "pushFile: $appId is not installed on simulator $deviceId (${describeError(e)})",
            )
        }
        val containerDir = File(container)
        // An empty answer or a path that isn't a directory means there is no usable container.
        if (container.isBlank() || !containerDir.isDirectory) {
            throw E2eExecutionException(
                "pushFile: no data container for $appId on simulator $deviceId (got '$container')",
            )
        }
        val destDir = File(containerDir, "Documents")
        try {
            // The result of mkdirs is ignored; if the folder is still missing, the copy fails with
            // an IOException.
            destDir.mkdirs()
            val baseDir = destDir.canonicalFile
            val destFile = File(destDir, fileName).canonicalFile
            // Canonical paths resolve `..` and symlinks. Names like "../x" escape Documents, while
            // "" or "." resolve to Documents itself; both are rejected. Path.startsWith compares
            // whole components, so "Documents2" does not count as inside "Documents".
            if (destFile == baseDir || !destFile.toPath().startsWith(baseDir.toPath())) {
                throw E2eExecutionException(
                    "pushFile: file name '$fileName' does not stay inside ${destDir.path}",
                )
            }
            // Overwrites a file left by an earlier push under the same name.
            Files.copy(
                source.toPath(),
                destFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (e: IOException) {
            throw E2eExecutionException("pushFile could not copy $fileName into ${destDir.path}: ${e.message}")
        }
    }

    /**
     * Physical-device case: no host-visible container, so the runner pushes the file into the app's
     * Documents on the device.
     */
    private fun pushToDevice(appId: String, source: File, fileName: String) {
        try {
            simctl.execute("push_app_document", deviceId, appId, source.path, "Documents/$fileName")
        } catch (e: RuntimeException) {
            throw E2eExecutionException(
                "pushFile could not copy $fileName into $appId's Documents on device $deviceId: " +
                    "${describeError(e)}. Check that a development-signed build of $appId is installed.",
            )
        }
    }

    /**
     * The error message's non-empty lines, trimmed, joined and capped at 400 characters; the
     * exception's class name when there is no such text.
     */
    private fun describeError(e: Throwable): String {
        // For example, "  error: x\n\n  not found " becomes "error: x not found".
        val line = e.message?.lineSequence()
            ?.map(String::trim)
            ?.filter(String::isNotEmpty)
            ?.joinToString(" ")
            ?.take(400)
        // A message made only of blank lines falls back to the class name, which is empty for
        // anonymous classes.
        return line?.ifEmpty { null } ?: e::class.simpleName.orEmpty()
    }

    private companion object {
        /** Runs [block] with the step's local source file; fails when there is no such file. */
        fun withSourceFile(step: PushStep, block: (File) -> Unit) {
            // A relative path resolves against the process's working directory.
            val source = File(step.source)
            if (!source.isFile) {
                throw E2eExecutionException("pushFile: ${step.source} is not a file on this computer")
            }
            block(source)
        }
    }
}
