/*
 * Serializes work on a directory across threads, through one in-process ReentrantLock per
 * canonical path, and across processes, through an exclusive lock on a .lock file inside that
 * directory; nested calls on the same thread run the block without taking the file lock again.
 */
package elnonix

import java.io.File
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.io.use

internal object FileLocker {
    private val locksByPath = ConcurrentHashMap<String, ReentrantLock>()

    /** Serializes both threads and processes on the given directory. */
    internal fun <T> withFileLock(file: File, block: () -> T): T {
        // The canonical path lets different spellings of one directory share a lock; entries are
        // never removed from the map.
        val threadLock = locksByPath.computeIfAbsent(file.canonicalPath, ::newLock)
        threadLock.lock()
        return try {
            // Re-entrant call on this thread: the file lock is already held.
            if (threadLock.holdCount > 1) {
                block()
            } else {
                // The directory must exist before .lock can be created in it.
                file.mkdirs()
                FileChannel.open(
                    File(file, ".lock").toPath(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                ).use { channel ->
                    channel.lock().use {
                        block()
                    }
                }
            }
        } finally {
            // This runs after the file lock and channel are released, so another thread can only
            // enter once the process-level lock is free.
            threadLock.unlock()
        }
    }

    private fun newLock(@Suppress("UNUSED_PARAMETER") path: String): ReentrantLock {
        return ReentrantLock()
    }
}
