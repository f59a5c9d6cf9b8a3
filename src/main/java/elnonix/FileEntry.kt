package elnonix

/** A file in an app container: its path relative to the container and its last change, in epoch seconds. */
data class FileEntry(
    val relPath: String,
    val modifiedEpochSeconds: Long,
)
