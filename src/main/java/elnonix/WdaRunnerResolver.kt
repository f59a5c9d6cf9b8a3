package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Resolves a runnable, **built** copy of the signed iOS driver runner (XCUITest bundle).
 *
 * Like Android: the driver comes from the bundled runner zip when one ships, else it is compiled on
 * first use from bundled Swift sources, then reused from [projectDir]. The source override remains
 * for development.
 */
internal class WdaRunnerResolver(
    private val projectDir: File,
    private val sourceOverride: File?,
    private val builder: FileCopier,
    /** Dynamic TCP port forwarded onto the runner, used to build a fresh `.xctestrun`. */
    private val portProvider: () -> Int,
) {

    fun resolve(): SimulatorRunnerBundle {
        // The environment override wins only when it names a real bundle, a directory holding
        // Info.plist; otherwise resolution falls through.
        resolveFromEnvironment()?.takeIf { isRunnerBundle(it.runnerApp) }?.let { return it }

        // 1) An already-built copy from a previous run.
        findBuiltRunnerApp().takeIf { isRunnerBundle(it.runnerApp) }?.let {
            // A built copy is reused only when its stamp matches the current source digest; a
            // missing stamp or digest moves on to the later steps.
            if (isBuildUpToDate()) return it
        }
        // 2) An editable checkout / development source is always rebuilt.
        if (WdaSources.hasXcodeProject(configuredSourceDir())) return buildRunner()
        // 3) A previously extracted copy that is still current.
        findRunnerApp().takeIf { isRunnerBundle(it.runnerApp) }?.let {
            // With no bundled zip digest, an extracted copy is never treated as stale.
            if (!isBundleStale()) return it
        }
        // 4/5) Bundled zip first, then source build as a fallback.
        extractBundledRunner()?.takeIf { isRunnerBundle(it.runnerApp) }?.let { return it }
        // Reached when no zip resource ships or the extracted copy is not a valid bundle.
        return buildRunner()
    }

    /** Extracted copy already staged in the driver project dir. */
    private fun findRunnerApp(): SimulatorRunnerBundle =
        searchRunner(File(projectDir, RUNNER_APP))

    /** Locates a built `.app` (exact path or a nested derived-data product dir). */
    private fun findBuiltRunnerApp(): SimulatorRunnerBundle =
        searchRunner(File(projectDir, "build/Build/Products/Release-iphonesimulator/$RUNNER_APP"))

    /**
     * Locates the runnable product. For a built app the `.xctestrun` xcodebuild generated sits in
     * the Products dir, reached via `parentDir` walking; extracted/grouped dirs place it directly in
     * the group folder. When the `.xctestrun` is absent (e.g. the bundled zip omitted it), one is
     * written at run time.
     */
    private fun searchRunner(explicitPath: File): SimulatorRunnerBundle {
        val candidate = when {
            explicitPath.name == RUNNER_APP -> explicitPath
            File(explicitPath, RUNNER_APP).isDirectory ->
                File(explicitPath, RUNNER_APP)
            File(explicitPath, "Release-iphonesimulator/$RUNNER_APP").isDirectory ->
                File(explicitPath, "Release-iphonesimulator/$RUNNER_APP")
            else -> explicitPath
        }
        // Walks up from the app's parent to the first directory holding an xcodebuild-made
        // manifest, falling back to the app's own parent. The generated fallback never matches, so
        // it is rewritten on each lookup.
        val groupDir = generateSequence(candidate.parentFile, File::getParentFile)
            .firstOrNull { dir -> dir.listFiles()?.any(XctestRunFiles::isXctestRunFile) == true }
            ?: candidate.parentFile
            ?: projectDir
        val xctestrun = groupDir.listFiles()?.firstOrNull(XctestRunFiles::isXctestRunFile)
            ?: XctestRunFiles.writeXctestRun(candidate, portProvider())
        return SimulatorRunnerBundle(
            productRoot = groupDir,
            runnerApp = candidate,
            xctestrun = xctestrun,
        )
    }

    private fun isRunnerBundle(path: File): Boolean = path.isDirectory && File(path, "Info.plist").isFile

    private fun isBundleStale(): Boolean {
        val current = WdaSources.digestResource(RUNNER_ZIP_RESOURCE) ?: return false
        val stamp = runnerZipHashFile()
        return !stamp.isFile || stamp.readText().trim() != current
    }

    private fun runnerZipHashFile(): File = File(projectDir, "runner.zip.sha256")

    private fun resolveFromEnvironment(): SimulatorRunnerBundle? {
        val path = System.getenv("ELNONIX_IOS_WDA_APP")?.takeIf(String::isNotBlank) ?: return null
        return searchRunner(File(path))
    }

    /** Unzips the bundled runner into [projectDir]. */
    private fun extractBundledRunner(): SimulatorRunnerBundle? {
        val target = File(projectDir, RUNNER_APP)
        val resource = javaClass.getResourceAsStream(RUNNER_ZIP_RESOURCE) ?: return null
        val expectedHash = WdaSources.digestResource(RUNNER_ZIP_RESOURCE)
        projectDir.mkdirs()
        // Clears the old app first so files dropped from a newer zip do not survive the unpack.
        target.deleteRecursively()
        // The stream is copied to disk because ZipFile opens a file, not a stream.
        val zip = File(projectDir, "runner.zip")
        resource.use { input ->
            zip.outputStream().use { input.copyTo(it) }
        }
        unzipTo(zip, projectDir)
        zip.delete()
        // The stamp is written only after unzipping finishes, so an extraction that throws leaves
        // the copy stale and it is retried next run.
        expectedHash?.let { runnerZipHashFile().writeText(it) }
        return findRunnerApp()
    }

    private fun unzipTo(zip: File, dir: File) {
        val dirCanonical = dir.canonicalFile
        ZipFile(zip).use { zipFile ->
            for (entry in zipFile.entries()) extractEntry(zipFile, entry, dir, dirCanonical)
        }
    }

    private fun extractEntry(zipFile: ZipFile, entry: ZipEntry, dir: File, dirCanonical: File) {
        val out = File(dir, entry.name)
        val outPath = out.canonicalFile.path
        // Rejects any entry whose canonical path leaves dir, such as "../x". The appended
        // separator stops a sibling like "dir2" passing the prefix test, and also rejects an entry
        // resolving to dir itself.
        if (!outPath.startsWith(dirCanonical.path + File.separator)) {
            throw E2eExecutionException("Invalid Dev Scenario Driver zip entry: ${entry.name}")
        }
        if (entry.isDirectory) {
            out.mkdirs()
        } else {
            // Parent dirs are created here because a zip need not list directory entries before
            // their files.
            out.parentFile?.mkdirs()
            zipFile.getInputStream(entry).use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            }
        }
    }

    /** Compiles the bundled Swift sources to a simulator runner bundle under [projectDir]. */
    private fun buildRunner(): SimulatorRunnerBundle {
        val sourceDir = resolveSourceDir()
        val buildDir = File(projectDir, "build")
        // Output lands under build, where findBuiltRunnerApp expects
        // Build/Products/Release-iphonesimulator.
        builder.build(sourceDir, buildDir)
        val bundle = findBuiltRunnerApp()
        if (!isRunnerBundle(bundle.runnerApp)) {
            throw E2eExecutionException("Built Dev Scenario Driver is invalid: ${bundle.runnerApp.absolutePath}")
        }
        // Stamped only after the product validates, so a failed build is never seen as up to date.
        writeBuildHash()
        return bundle
    }

    private fun isBuildUpToDate(): Boolean {
        val currentSource = currentSourceHash() ?: return false
        val stamp = buildHashFile().takeIf { it.isFile } ?: return false
        return stamp.readText().trim() == currentSource
    }

    private fun currentSourceHash(): String? {
        val src = configuredSourceDir().takeIf(WdaSources::hasXcodeProject)
        // Digests the editable tree when one is configured, else the bundled sources, so switching
        // between them invalidates the stamp.
        return src?.let(WdaSources::digestTree) ?: WdaSources.computeBundleDigest()
    }

    private fun writeBuildHash() {
        val currentSource = currentSourceHash() ?: return
        buildHashFile().apply { parentFile?.mkdirs() }.writeText(currentSource)
    }

    private fun buildHashFile(): File = File(projectDir, "build-source.sha256")

    private fun resolveSourceDir(): File {
        val src = configuredSourceDir()
        if (WdaSources.hasXcodeProject(src)) return src
        val extracted = File(projectDir, "wda-src")
        WdaSources.extractSources(extracted)
        // Checked here so a bad extraction fails with a clear message before xcodebuild runs.
        if (!WdaSources.hasXcodeProject(extracted)) {
            throw E2eExecutionException("Bundled Dev Scenario Driver source is invalid: ${extracted.absolutePath}")
        }
        return extracted
    }

    /** Source override → located driver project → `driver/ios/src/iosWdaRunner` under the working directory. */
    private fun configuredSourceDir(): File = sourceOverride ?: findProjectDir()
        ?: File(System.getProperty("user.dir"), "driver/ios/src/iosWdaRunner")

    private companion object {
        const val RUNNER_APP = "ElnoNixDriver-Runner.app"
        const val RUNNER_ZIP_RESOURCE = "/devtool/ios-driver/ElnoNixDriver-Runner.zip"
    }
}
