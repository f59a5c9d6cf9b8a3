/*
 * Writes screenshots, screen recordings and failure artifacts into per-kind subfolders of the
 * artifact directory, or of a temp folder when there is none, and returns paths relative to that
 * directory with an optional prefix. Screenshots go through the runner's io screenshot command for
 * the device id. The hierarchy dump and the fallback screenshot go through the session driver
 * after starting the app. Only one recording is kept: starting a new one stops the previous one
 * first.
 */
package elnonix

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Collects screenshots, recordings and failure artifacts for one iOS scenario run.
 */
internal class ScreenCapture(
    private val driver: SessionContext,
    private val runner: CommandRunner,
    private val artifactDir: File?,
    private val pathPrefix: String?,
    private val startProcess: (List<String>) -> Process,
    private val stopProcess: (Process) -> Unit,
) {
    @Volatile
    private var recordingProcess: Process? = null

    @Volatile
    private var recordingFile: File? = null

    fun captureScreenshot(name: String?): String {
        val artifact = resolveArtifact("screenshots", "${sanitizeName(name ?: "screenshot")}.png")
        runner.execute("io", deviceId, "screenshot", artifact.absolutePath)
        return artifact.toReportPath()
    }

    /**
     * Tries a device screenshot into a temp file first, which is deleted either way. If that fails
     * or isn't a PNG, it falls back to the driver's screenshot, and returns null when both fail.
     */
    fun captureScreenshotBytes(): ByteArray? {
        val directPng = File.createTempFile("devtool-ios-screen", ".png")
        try {
            runCatching {
                runner.execute("io", deviceId, "screenshot", directPng.absolutePath)
                directPng.readBytes()
            }.getOrNull()
                ?.takeIf { it.isPng() }
                ?.let { return it }
        } finally {
            directPng.delete()
        }

        return runCatching {
            driver.startApp()
            driver.driver.getScreenshot()
        }.getOrNull()?.takeIf { it.isPng() }
    }

    fun startRecording(name: String?) {
        stopRecording()
        val artifact = resolveArtifact("recordings", "${sanitizeName(name ?: "recording")}.mp4")
        recordingProcess = startProcess(
            listOf("xcrun", "simctl", "io", deviceId, "recordVideo", "--codec=h264", artifact.absolutePath)
        )
        recordingFile = artifact
    }

    /**
     * Waits up to 10 seconds after the stop call, then destroys the process and waits 2 more.
     * Returns null when nothing was recording, and errors from the stop call are swallowed.
     */
    fun stopRecording(): String? {
        val process = recordingProcess ?: return null
        recordingProcess = null
        runCatching { stopProcess(process) }
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroy()
            process.waitFor(2, TimeUnit.SECONDS)
        }
        return recordingFile?.toReportPath().also { recordingFile = null }
    }

    fun captureFailureScreenshot(name: String): String? = runCatching {
        val artifact = resolveArtifact("failures", "failure_${sanitizeName(name)}.png")
        runner.execute("io", deviceId, "screenshot", artifact.absolutePath)
        artifact.toReportPath()
    }.getOrNull()

    /**
     * Any failure returns null instead of throwing, as with the failure screenshot.
     */
    fun captureFailureHierarchy(name: String): String? = runCatching {
        driver.startApp()
        val artifact = resolveArtifact("failures", "failure_hierarchy_${sanitizeName(name)}.xml")
        artifact.writeText(driver.getUiSource())
        artifact.toReportPath()
    }.getOrNull()

    private fun resolveArtifact(directory: String, fileName: String): File {
        val dir = artifactDir?.resolve(directory)
            ?: File(System.getProperty("java.io.tmpdir"), "devtool-ios-driver/$directory")
        dir.mkdirs()
        return dir.resolve(fileName)
    }

    /**
     * With artifactDir /a, the file /a/screenshots/x.png and the prefix "/run/", this gives
     * "run/screenshots/x.png". Without artifactDir it gives the absolute path.
     */
    private fun File.toReportPath(): String {
        val root = artifactDir ?: return absolutePath
        val relative = relativeToOrSelf(root).invariantSeparatorsPath
        val prefix = pathPrefix?.trim('/')?.takeIf { it.isNotEmpty() }
        return prefix?.let { "$it/$relative" } ?: relative
    }

    /**
     * Each character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
     * "my step 1" becomes "my_step_1".
     */
    private fun sanitizeName(value: String): String = value.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "artifact" }

    private fun ByteArray.isPng(): Boolean = size > 8 && this[1] == 'P'.code.toByte() && this[2] == 'N'.code.toByte() && this[3] == 'G'.code.toByte()

    private val deviceId: String
        get() = driver.deviceId
}
