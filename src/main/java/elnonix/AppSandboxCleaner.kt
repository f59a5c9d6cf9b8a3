package elnonix

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Cleans an app sandbox container: deletes everything inside it except `keepPatterns`, then
 * re-creates the standard iOS sandbox directories.
 */
object AppSandboxCleaner {

    // Standard sandbox directories re-created after every cleanup.
    private val sandboxDirectories = listOf("Documents", "Library/Caches", "Library/Preferences", "SystemData", "tmp")

    fun createStandardDirectories(path: Path) {
        for (name in sandboxDirectories) Files.createDirectories(path.resolve(name))
    }

    fun clearSandbox(path: Path, keepPatterns: List<String>) {
        // The metadata file is appended to every keep list, so an empty keepPatterns still
        // preserves it.
        val keepRegexes = (keepPatterns + SIMCTL_CONTAINER_METADATA).map(::globToRegex)
        val visitor = CleanupVisitor(path, keepRegexes)
        Files.walkFileTree(path, visitor)
        // This runs after the walk because the walk may remove empty directories two names deep,
        // such as Library/Caches.
        createStandardDirectories(path)
    }

    private fun globToRegex(glob: String): Regex =
        // A filter referring to a directory matches that directory and everything beneath it.
        Regex(glob.split('*').joinToString(".*") { Regex.escape(it) } + "(/.*)?")

    private fun isEmptyDirectory(path: Path): Boolean =
        Files.newDirectoryStream(path).use { !it.iterator().hasNext() }

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private class CleanupVisitor(
        private val root: Path,
        private val patterns: List<Regex>,
    ) : SimpleFileVisitor<Path>() {

        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            // Patterns must match the whole path relative to the root, written with '/' separators
            // on every platform.
            val relative = root.relativize(file).invariantSeparatorsPathString
            if (patterns.none { it.matches(relative) }) Files.delete(file)
            return FileVisitResult.CONTINUE
        }

        override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
            if (exc != null) throw exc
            // Removes directories left empty by the deletions below the top level of the container;
            // the root and its direct subdirectories survive cleanup.
            if (root.relativize(dir).nameCount >= 2 && AppSandboxCleaner.isEmptyDirectory(dir)) Files.delete(dir)
            return FileVisitResult.CONTINUE
        }
    }

    // simctl's container metadata file, always kept.
    private const val SIMCTL_CONTAINER_METADATA = ".com.apple.mobile_container_manager.metadata.plist"
}
