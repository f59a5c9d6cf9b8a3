package elnonix

/**
 * Reads and changes the files in the containers of the apps on one device.
 * Implemented by [SimulatorAppFileStore] and [DeviceAppFiles].
 */
interface AppFileAccess {
    /** The text of [relPath] in [appId]'s [container], or null when there is no such file. */
    fun readFile(appId: String, container: AppContainer, relPath: String): String?

    /** Replaces [relPath] in [appId]'s [container] with [content], creating it when needed. */
    fun writeFile(appId: String, container: AppContainer, relPath: String, content: String)

    /**
     * Adds [text] as a line at the end of [relPath], starting a new line first when the file
     * doesn't end with one. Reads the file and writes it back whole.
     */
    fun appendFile(appId: String, container: AppContainer, relPath: String, text: String) {
        val existing = readFile(appId, container, relPath).orEmpty()
        val separator = if (existing.isEmpty() || existing.endsWith("\n")) "" else "\n"
        writeFile(appId, container, relPath, existing + separator + text + "\n")
    }

    /** Deletes [relPath] from [appId]'s [container]. */
    fun deleteFile(appId: String, container: AppContainer, relPath: String)

    /** The files (not folders) in [appId]'s [container], with container-relative paths. */
    fun listFiles(appId: String, container: AppContainer): List<FileEntry>

    companion object {
        /** The message for a file larger than the 5 MiB a flow may read. */
        fun tooLargeMessage(relPath: String): String =
            "'$relPath' is larger than 5 MB, the most a flow can read from an app's files"
    }
}
