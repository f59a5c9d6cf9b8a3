/*
 * Picks a source tree, then mixes the team ID and bundle ID override into a SHA-256 digest that
 * WdaSources.digestTree extends from that tree, and uses the result to name a build directory. If
 * that directory already holds a runner app and an .xctestrun, they are returned without building.
 * Otherwise the directory is wiped, the builder writes into it, and the same two artifacts are
 * checked again, with an exception if either is missing. A change in the digested inputs gives a
 * new directory name, so no earlier output under another name is reused.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import java.security.MessageDigest

/** Builds or reuses the Dev Scenario Driver runner bundle for a team. */
class RunnerBuilder(
    private val projectDir: File,
    private val sourceOverride: File?,
    private val xcodeBuilder: AppInstaller,
) {
    fun build(team: IosDeveloperTeam): PhysicalRunnerBundle {
        val sourceDir = resolveSourceDir()
        val buildHash = computeBuildHash(sourceDir, team)
        val productsDir = File(
            projectDir,
            "build-iphoneos/$buildHash/Build/Products/Release-iphoneos",
        )

        // A cache hit returns here and skips the build entirely.
        findArtifacts(productsDir)?.let {
            return it
        }

        // This clears any partial output from an earlier attempt, so a stale .xctestrun cannot be
        // picked up by firstOrNull below.
        File(projectDir, "build-iphoneos/$buildHash").deleteRecursively()
        xcodeBuilder.build(sourceDir, File(projectDir, "build-iphoneos/$buildHash"), team)

        val runnerApp = File(productsDir, "ElnoNixDriver-Runner.app")
        // The .xctestrun is looked up in Build/Products, the parent of Release-iphoneos, and the
        // first match wins.
        val xctestrun = productsDir.parentFile
            ?.listFiles()
            ?.firstOrNull { it.extension == "xctestrun" }

        if (!isValidRunnerApp(runnerApp)) {
            throw E2eExecutionException(
                "xcodebuild build-for-testing succeeded but runner app is missing at ${runnerApp.absolutePath}",
            )
        }

        if (xctestrun == null || !xctestrun.isFile) {
            throw E2eExecutionException(
                "xcodebuild build-for-testing succeeded but no .xctestrun was generated under ${
                    productsDir.parentFile?.absolutePath
                }",
            )
        }
        return PhysicalRunnerBundle(productsDir, runnerApp, xctestrun)
    }

    private fun findArtifacts(productsDir: File): PhysicalRunnerBundle? {
        val runnerApp = File(productsDir, "ElnoNixDriver-Runner.app")
        val xctestrun = productsDir.parentFile
            ?.listFiles()
            ?.firstOrNull { it.extension == "xctestrun" }
        return if (isValidRunnerApp(runnerApp) && xctestrun?.isFile == true) {
            PhysicalRunnerBundle(productsDir, runnerApp, xctestrun)
        } else {
            null
        }
    }

    private fun isValidRunnerApp(file: File): Boolean {
        // A directory without Info.plist, such as a half-written bundle, is not counted as a valid
        // runner app.
        return file.isDirectory && File(file, "Info.plist").isFile
    }

    /**
     * The order of precedence is the explicit override, then findProjectDir, and last the bundled
     * sources extracted into wda-src and checked for an Xcode project.
     */
    private fun resolveSourceDir(): File {
        sourceOverride?.let { return it }

        findProjectDir()?.let { return it }

        val wdaSrc = File(projectDir, "wda-src")
        WdaSources.extractSources(wdaSrc)
        if (!WdaSources.hasXcodeProject(wdaSrc)) {
            throw E2eExecutionException(
                "Bundled Dev Scenario Driver source is invalid: ${wdaSrc.absolutePath}",
            )
        }
        return wdaSrc
    }

    private fun computeBuildHash(file: File, team: IosDeveloperTeam): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(team.teamId.toByteArray(Charsets.UTF_8))
        // The zero byte separates the fields, so team "AB" with override "C" hashes differently
        // from "A" with "BC"; a null override hashes the same as an empty one.
        digest.update(0)
        digest.update((team.bundleIdOverride ?: "").toByteArray(Charsets.UTF_8))
        digest.update(0)
        // Only the first 16 characters of the result are kept as the directory name.
        return WdaSources.digestTree(file, digest).take(16)
    }
}
