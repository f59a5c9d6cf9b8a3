/*
 * Extracts the driver source files bundled as classpath resources under a manifest into a
 * directory, and fingerprints them with SHA-256: the bundled set, an extracted tree on disk, or a
 * single resource. Each multi-file digest feeds every file's path, a zero byte, then its contents
 * into one MessageDigest, so both names and bytes affect the hex result. The object also reads the
 * tail of a log, stops a process with its descendants, and makes strings usable as file names.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

object WdaSources {
    /**
     * Only digestTree uses this set; onEnter skips these directories with their whole subtrees,
     * and also the root itself if its name matches.
     */
    private val ignoredDirNames = setOf("DerivedData", "build", "xcuserdata", ".git")

    fun hasXcodeProject(file: File): Boolean =
        File(file, "DevtoolIosWda.xcodeproj/project.pbxproj").isFile

    /**
     * Returns null when the manifest resource is absent; otherwise trimmed non-blank lines, e.g. "
     * Foo.m \n\n" gives ["Foo.m"].
     */
    fun readSourceManifest(): List<String>? {
        val manifest =
                javaClass.getResourceAsStream("/devtool/ios-driver/wda-src/source-files.txt")
                        ?: return null

        return manifest.bufferedReader()
            .useLines { lines ->
                lines
                    .map(String::trim)
                    .filter(String::isNotBlank)
                    .toList()
            }
    }

    fun extractSources(dest: File) {
        // Clearing first keeps files from an earlier extraction that are no longer listed from
        // staying in dest.
        dest.deleteRecursively()
        dest.mkdirs()

        val manifest =
                readSourceManifest()
                        ?: throw E2eExecutionException(
                                "Missing Dev Scenario Driver source manifest: /devtool/ios-driver/wda-src/source-files.txt",
                        )

        for (resourceName in manifest) {
            val resourcePath = "/devtool/ios-driver/wda-src/$resourceName"
            val resource =
                    javaClass.getResourceAsStream(resourcePath)
                            ?: throw E2eExecutionException(
                                    "Missing Dev Scenario Driver source resource: $resourcePath",
                            )

            val outFile = File(dest, resourceName)
            // Manifest entries may contain subdirectories, e.g. "Sub/X.m" creates dest/Sub before
            // writing.
            outFile.parentFile?.mkdirs()
            resource.use { input -> FileOutputStream(outFile).use { output -> input.copyTo(output) } }
        }
    }

    fun computeBundleDigest(): String? {
        val manifest = readSourceManifest() ?: return null
        val digest = MessageDigest.getInstance("SHA-256")

        for (resourceName in manifest) {
            // The zero separator keeps name "ab" with content "c" from hashing like name "a" with
            // content "bc"; names go in manifest order, not sorted.
            digest.update(resourceName.toByteArray(Charsets.UTF_8))
            digest.update(0)
            val resource =
                    javaClass.getResourceAsStream("/devtool/ios-driver/wda-src/$resourceName")
                            ?: return null
            resource.use { it.updateDigest(digest) }
        }

        return digest.toHex()
    }

    fun digestTree(
        dir: File,
        digest: MessageDigest = MessageDigest.getInstance("SHA-256"),
    ): String {
        // Sorting by slash-separated relative path makes the result independent of walk order and
        // the platform separator.
        dir.walkTopDown()
            .onEnter { it.name !in ignoredDirNames }
            .filter { it.isFile && it.name != ".DS_Store" }
            .sortedWith(compareBy { it.relativeTo(dir).invariantSeparatorsPath })
            .forEach { file ->
                digest.update(file.relativeTo(dir).invariantSeparatorsPath.toByteArray(Charsets.UTF_8))
                digest.update(0)
                file.inputStream().use { it.updateDigest(digest) }
            }
        return digest.toHex()
    }

    /**
     * Same scheme as digestTree, but no directory or .DS_Store file is skipped.
     */
    fun hashFiles(dir: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        dir.walkTopDown()
            .filter { it.isFile }
            .sortedWith(compareBy { it.relativeTo(dir).invariantSeparatorsPath })
            .forEach { file ->
                digest.update(file.relativeTo(dir).invariantSeparatorsPath.toByteArray(Charsets.UTF_8))
                digest.update(0)
                file.inputStream().use { it.updateDigest(digest) }
            }
        return digest.toHex()
    }

    fun digestResource(path: String): String? {
        val ins = javaClass.getResourceAsStream(path) ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        ins.use { it.updateDigest(digest) }
        return digest.toHex()
    }

    fun readLogTail(file: File): String? {
        if (!file.isFile) return null
        // An unreadable file yields null, just like a missing one.
        val text = runCatching { file.readText() }.getOrElse { return null }
        val maxChars = 8192
        // Keeps the last 8192 characters, e.g. a 10000-character log returns text from index 1808
        // on.
        return if (text.length <= maxChars) text else text.substring(text.length - maxChars)
    }

    fun killProcessTree(process: Process) {
        // Descendants are signalled while the parent is still alive, since after it exits they may
        // no longer be listed under it.
        process.descendants().forEach { descendant ->
            runCatching { descendant.destroy() }
        }
        process.destroy()
        // After a two-second grace period, whatever is still listed is killed forcibly.
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.descendants().forEach { descendant ->
                runCatching { descendant.destroyForcibly() }
            }
            process.destroyForcibly()
        }
    }

    fun sanitizeFileName(value: String): String {
        // Each disallowed character becomes one underscore, e.g. "iPhone 15/Pro" gives
        // "iPhone_15_Pro".
        return value.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }

    private fun InputStream.updateDigest(digest: MessageDigest) {
        val buffer = ByteArray(8192)
        while (true) {
            val read = read(buffer)
            // read returns -1 at end of stream; a zero-byte read also ends the loop.
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
    }

    /**
     * Two lowercase hex digits per byte, 64 characters for SHA-256; digest() also resets the
     * instance.
     */
    private fun MessageDigest.toHex(): String =
        digest().joinToString("") { "%02x".format(it) }
}
