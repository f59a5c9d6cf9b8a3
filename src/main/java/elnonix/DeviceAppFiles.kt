/*
 * Reads, writes and lists an app's container files on a physical device by running devicectl
 * commands through the command runner, and refuses deletion outright. Reads and writes pass
 * through a local temporary file: a read pulls the device file into it, and a write pushes it to
 * the device. Listing parses devicectl's JSON into container-relative file entries and hides the
 * iOS container metadata file. Read and write first reject paths whose top-level entry is that
 * metadata file. Command failures become step errors that name the attempted action.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import elnonix.AppContainerPaths.containerLockedError
import java.nio.file.Files
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads and writes files in a physical iPhone's app containers through Apple's
 * devicectl. devicectl can't delete an app's files, so [deleteFile] always fails.
 */
/**
 * @param [cli] runs the device commands.
 */
class DeviceAppFiles(
    private val deviceId: String,
    private val cli: CommandRunner,
) : AppFileAccess {
    /**
     * Returns null without pulling anything when the container listing has no entry with exactly
     * this relPath. Otherwise it pulls the file, enforces the size cap and reads the text.
     */
    override fun readFile(
        appId: String,
        container: AppContainer,
        relPath: String,
    ): String? {
        appId.checkWritable(container, relPath)
        // A file that the listing doesn't show isn't there.
        if (listFiles(appId, container).none { it.relPath == relPath }) return null

        // The pull writes to a fixed name inside a fresh directory. The finally block deletes that
        // file before the directory, because deleteIfExists fails on a directory that isn't empty.
        val scratch = Files.createTempDirectory("ds-app-file")
        val local = scratch.resolve("file")
        return try {
            runCommand("read '$relPath' of $appId") {
                cli.execute("pull_app_file", deviceId, appId, resolvePath(container, relPath), local.toString())
            }
            // The check uses a strict greater-than, so a file of exactly 5,242,880 bytes is still
            // read and one byte more fails. It runs outside runCommand, so its message isn't
            // wrapped.
            if (Files.size(local) > MAX_FILE_BYTES) throw E2eExecutionException(AppFileAccess.tooLargeMessage(relPath))
            Files.readString(local)
        } finally {
            Files.deleteIfExists(local)
            Files.deleteIfExists(scratch)
        }
    }

    override fun writeFile(
        appId: String,
        container: AppContainer,
        relPath: String,
        content: String,
    ) {
        appId.checkWritable(container, relPath)
        // The content is staged in a temporary file because the push command takes a local source
        // path. The finally block removes that file whether or not the push succeeds.
        val local = Files.createTempFile("ds-app-file", null)
        try {
            Files.writeString(local, content)
            runCommand("write '$relPath' of $appId") {
                cli.execute("push_app_document", deviceId, appId, local.toString(), resolvePath(container, relPath))
            }
        } finally {
            Files.deleteIfExists(local)
        }
    }

    override fun deleteFile(
        appId: String,
        container: AppContainer,
        relPath: String,
    ): Unit = throw E2eUnsupportedCommandException(
        "file(…).delete() isn't possible on a physical iPhone: Apple's devicectl can't delete an app's files. " +
            "Use file(…).clear() to empty it",
    )

    override fun listFiles(
        appId: String,
        container: AppContainer,
    ): List<FileEntry> {
        // When this root is empty, listed paths are used as they come and resolvePath adds no
        // prefix.
        val basePath = AppContainerPaths.pathFor(container)
        val json =
            runCommand("list the ${container.label} folder of $appId") {
                cli.execute("list_app_files", deviceId, appId, basePath)
            }
        // Entries are filtered on their full container path, so the metadata file is hidden only
        // where it matches as a whole path.
        return parseFileList(json, basePath).filterNot {
            resolvePath(container, it.relPath).isMetadataFile()
        }
    }

    /**
     * Rejects a [relPath] whose top-level entry in the [container] is the iOS
     * container metadata file.
     */
    private fun String.checkWritable(
        container: AppContainer,
        relPath: String,
    ) {
        // Only the first segment of the resolved path is compared. For example, with an empty
        // root, ".com.apple.mobile_container_manager.metadata.plist/x" is rejected.
        if (resolvePath(container, relPath).substringBefore('/').isMetadataFile()) {
            throw containerLockedError(this)
        }
    }

    /** Whether this path is the iOS container metadata file (case-insensitively). */
    private fun String.isMetadataFile(): Boolean =
        equals(".com.apple.mobile_container_manager.metadata.plist", ignoreCase = true)

    /** [relPath] joined onto the [container]'s root path. */
    private fun resolvePath(
        container: AppContainer,
        relPath: String,
    ): String {
        val root = AppContainerPaths.pathFor(container)
        // An empty root means the container root itself, so no leading "/" is added.
        return if (root.isEmpty()) relPath else "$root/$relPath"
    }

    /** Runs [block], reporting a failure as a step error that names [description]. */
    private fun runCommand(
        description: String,
        block: () -> String,
    ): String = try {
        block()
    } catch (e: E2eExecutionException) {
        // Errors already in step form keep their own message instead of being wrapped a second
        // time.
        throw e
    } catch (e: RuntimeException) {
        // Any other runtime failure is reported with the action's description and the trimmed
        // cause message.
        throw E2eExecutionException(
            "Couldn't $description: ${e.message?.trim()}. " +
                "Check that a development-signed build is installed",
        )
    }

    companion object {
        /** Largest file, in bytes, that [readFile] returns. */
        private const val MAX_FILE_BYTES = 5L * 1024 * 1024

        /**
         * Parses [output] (devicectl's file listing JSON) into file entries, making
         * each [FileEntry.relPath] [basePath]-relative. Folders are dropped —
         * [listFiles] reports files only.
         */
        fun parseFileList(
            output: String,
            basePath: String,
        ): List<FileEntry> {
            // Returning Nothing lets fail sit on the right of the elvis operators below.
            fun fail(detail: String): Nothing = throw E2eExecutionException("Unexpected devicectl file listing: $detail")
            return try {
                val json = Json.parseToJsonElement(output).jsonObject
                val files =
                    json["result"]?.jsonObject?.get("files") as? JsonArray
                        ?: fail("no result.files")
                files.mapNotNull { file ->
                    val obj = file.jsonObject
                    val path = obj["relativePath"]?.jsonPrimitive?.contentOrNull ?: fail("an entry has no relativePath")
                    val metadata = obj["metadata"] as? JsonObject ?: fail("$path has no metadata")
                    val isDirectory =
                        metadata["isDirectory"]?.jsonPrimitive?.booleanOrNull
                            ?: fail("$path has no isDirectory")
                    // Directories map to null, and mapNotNull drops them.
                    if (isDirectory) {
                        null
                    } else {
                        val modDate =
                            metadata["lastModDate"]?.jsonPrimitive?.contentOrNull
                                ?: fail("$path has no lastModDate")
                        // Drop the leading "/" and the [basePath] folder to get a container-relative path.
                        val relPath = path.removePrefix("/").let {
                            // For example, "/Documents/a/b.txt" with basePath "Documents" becomes
                            // "a/b.txt". A path outside basePath keeps its full form without the
                            // leading slash.
                            if (basePath.isEmpty()) it else it.removePrefix("$basePath/")
                        }
                        FileEntry(relPath = relPath, modifiedEpochSeconds = parseTimestamp(modDate))
                    }
                }
            } catch (e: SerializationException) {
                // Malformed JSON surfaces here as a listing error.
                fail(e.message.orEmpty())
            } catch (e: IllegalArgumentException) {
                // jsonObject and jsonPrimitive throw IllegalArgumentException when an element has
                // the wrong shape, and that is reported the same way.
                fail(e.message.orEmpty())
            }
        }

        /** devicectl's ISO-8601 `lastModDate` ("…Z") as whole epoch seconds. */
        private fun parseTimestamp(value: String): Long = try {
            // epochSecond drops any fraction, so "2024-01-01T00:00:00.9Z" yields the same second
            // as ".0Z".
            Instant.parse(value).epochSecond
        } catch (e: DateTimeParseException) {
            throw E2eExecutionException("Unexpected devicectl file listing: ${e.message.orEmpty()}")
        }
    }
}
