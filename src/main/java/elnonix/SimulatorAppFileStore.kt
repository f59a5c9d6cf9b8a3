/*
 * Reads, writes, appends, deletes and lists files inside a simulator app's data container. Each
 * single-file path goes through resolveSafePath, which finds the container through
 * getDataContainer and rejects paths that leave it. runIoAction rethrows IOExceptions from the
 * file work as E2eExecutionException, with the action named in the message. The container
 * manager's metadata plist at the container root is left out of listings and refused by the path
 * check.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap

/**
 * [AppFileAccess] for apps on an iOS simulator. An app's data container is a folder on this
 * machine, found through `get_app_container` and cached per app id for as long as the folder exists.
 */
class SimulatorAppFileStore(
    private val simulatorId: String,
    private val runner: CommandRunner
) : AppFileAccess {
    /**
     * Keyed by app id. A cached path that is no longer a directory is looked up again and
     * overwritten, not removed.
     */
    private val pathCache = ConcurrentHashMap<String, Path>()
    
    override fun readFile(appId: String, container: AppContainer, relPath: String): String? {
        val target = resolveSafePath(appId, container, relPath)
        // A missing path or a directory returns null before any size check.
        if (!Files.isRegularFile(target)) return null
        return runIoAction("read '$relPath'") {
            val size = Files.size(target)
            // 5 MiB
            if (size > 5_242_880L) {
                throw E2eExecutionException(AppFileAccess.tooLargeMessage(relPath))
            }
            Files.readString(target)
        }
    }

    override fun writeFile(appId: String, container: AppContainer, relPath: String, content: String) {
        val target = resolveSafePath(appId, container, relPath)
        runIoAction("write '$relPath'") { 
            Files.createDirectories(target.parent)
            Files.writeString(target, content)
        }
    }

    override fun appendFile(appId: String, container: AppContainer, relPath: String, text: String) {
        val target = resolveSafePath(appId, container, relPath)
        runIoAction("append to '$relPath'") {
            Files.createDirectories(target.parent)
            // A newline goes before the text only when the file has content that does not end in
            // one. Appending "b" to "a" gives "a\nb\n", while a missing or empty file gets just
            // "b\n".
            val separator = if (endsWithNewline(target)) "" else "\n"
            Files.writeString(
                target, separator + text + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND
            )
        }
    }

    private fun endsWithNewline(file: Path): Boolean {
        // Missing and empty files count as ending in a newline, so no leading separator is written
        // to them.
        if (!Files.exists(file) || Files.size(file) == 0L) return true
        return RandomAccessFile(file.toFile(), "r").use { raf ->
            raf.seek(raf.length() - 1)
            raf.read() == '\n'.code
        }
    }

    override fun deleteFile(appId: String, container: AppContainer, relPath: String) {
        val target = resolveSafePath(appId, container, relPath)
        runIoAction("delete '$relPath'") { java.nio.file.Files.deleteIfExists(target) }
    }

    override fun listFiles(appId: String, container: AppContainer): List<FileEntry> {
        val folder = resolveFolder(appId, container)
        if (!Files.isDirectory(folder)) return emptyList()
        val dataContainer = getDataContainer(appId)
        return runIoAction("list the ${container.label} folder") {
            // Symbolic links are not listed. The metadata file is skipped only when it sits
            // directly in the data container. Returned paths are relative to the container's
            // folder, not to the data container.
            Files.walk(folder).use { stream ->
                stream
                    .filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && !isMetadataIn(it, dataContainer) }
                    .map { file ->
                        FileEntry(
                            relPath = folder.relativize(file).toString(),
                            modifiedEpochSeconds = Files.getLastModifiedTime(file).toInstant().epochSecond
                        )
                    }
                    .toList()
            }
        }
    }

    private fun resolveSafePath(appId: String, container: AppContainer, relPath: String): Path {
        val folder = resolveFolder(appId, container)
        val lexical = folder.resolve(relPath).normalize()

        var anchor = lexical
        // Walks up to the nearest path that exists without following links, stopping at folder.
        // For folder/new/a.txt with new missing, the anchor becomes folder.
        while (!Files.exists(anchor, LinkOption.NOFOLLOW_LINKS) && anchor != folder && anchor.parent != null)
            anchor = anchor.parent
        
        val dataContainer = getDataContainer(appId).toRealPath()
        // Rejects a dangling link at the anchor, and also an existing anchor whose real path lies
        // outside the real data container.
        if (Files.isSymbolicLink(anchor) && !Files.exists(anchor) || Files.exists(anchor) && !anchor.toRealPath().startsWith(dataContainer))
            throw E2eExecutionException("'$relPath' leaves $appId's data container")

        // The anchor's real path plus the remainder that does not exist yet is used only for the
        // checks below; the method returns the lexical path.
        val resolved =
            if (!Files.exists(anchor)) lexical
            else anchor.toRealPath().resolve(anchor.relativize(lexical))
        // Paths that resolve outside the container, or to the container itself, skip the metadata
        // check.
        if (!resolved.startsWith(dataContainer) || resolved == dataContainer) return lexical

        val firstChild = dataContainer.relativize(resolved).getName(0)
        if (isMetadataFile(firstChild)) throw AppContainerPaths.containerLockedError(appId)

        return lexical
    }

    private fun isMetadataIn(file: Path, folder: Path): Boolean = file.parent == folder && isMetadataFile(file.fileName)

    private fun isMetadataFile(file: Path): Boolean = file.toString()
        .equals(".com.apple.mobile_container_manager.metadata.plist", ignoreCase = true)

    private fun resolveFolder(appId: String, container: AppContainer): Path =
        getDataContainer(appId).resolve(AppContainerPaths.pathFor(container))
    
    private fun getDataContainer(appId: String): Path {
        val cached = pathCache[appId]
        if (cached != null && Files.isDirectory(cached)) return cached
        val path = try {
            runner.execute(
                "get_app_container", simulatorId, appId, "data"
            ).trim()
        } catch (e: RuntimeException) {
            throw E2eExecutionException("$appId is not installed on simulator $simulatorId (${e.message?.trim()})")
        }

        val container = File(path).toPath()
        // Blank output, or a path that is not a directory, means there is no container yet, and
        // nothing is cached.
        if (path.isBlank() || !Files.isDirectory(container)) {
            throw E2eExecutionException(
                "$appId has no data folder on simulator $simulatorId yet: launch the app first (got '$path')"
            )
        }
        pathCache[appId] = container
        return container
    }
    

    /**
     * Only IOException is converted; other exceptions from action pass through unchanged.
     */
    private fun <T> runIoAction(what: String, action: () -> T): T = try {
        action()
    } catch (exception: IOException) {
        throw E2eExecutionException("Couldn't $what: ${exception.message}")
    }
}
