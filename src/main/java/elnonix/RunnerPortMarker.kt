package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.storage.AppLogger
import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import java.util.concurrent.locks.ReentrantLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Cross-process marker for a local runner port. A JSON marker next to the port records the claiming
 * process (pid and start time) and its holder. Reads and writes of the marker are guarded by an
 * in-process lock plus an OS file lock, so two Dev Scenario processes in different JVMs cannot both
 * claim or clear the same port at once.
 */
class RunnerPortMarker(
    directory: File,
    port: Int,
    private val processAliveCheck: (pid: Long, startedAtMs: Long) -> Boolean,
    private val pid: Long = ProcessHandle.current().pid(),
    private val startedAtMs: Long? = ProcessHandle.current().info().startInstant().orElse(null)?.toEpochMilli(),
    private val lockTimeoutMs: Long = 2_000L,
) {
    private val markerFile = File(directory, "wda-port-$port.json")
    /**
     * The lock lives in its own file, so the marker can be replaced or deleted without dropping
     * the OS lock.
     */
    private val lockFile = File(directory, "wda-port-$port.lock")

    /**
     * Reads the port's marker: [LockState.Missing] when no marker file exists, [LockState.Unreadable]
     * when it cannot be parsed or names no holder.
     */
    fun readMarker(): LockState {
        if (!markerFile.exists()) return LockState.Missing
        val stored = runCatching { json.decodeFromString(Stored.serializer(), markerFile.readText()) }.getOrNull()
            ?: return LockState.Unreadable
        if (stored.holder.isBlank()) return LockState.Unreadable
        return LockState.Owner(pid = stored.pid, startedAtMs = stored.startedAtMs, holder = stored.holder)
    }

    /** True when the marker carries this process's own pid (a claim is already held). */
    fun isOwnMarker(lock: LockState): Boolean = lock is LockState.Owner && lock.pid == pid

    /** True when the claimant process is no longer alive and its marker is therefore reclaimable. */
    fun isStaleMarker(lock: LockState): Boolean {
        val owner = lock as? LockState.Owner ?: return false
        if (owner.pid == pid) return false
        // Without a start time liveness cannot be checked, so the marker is treated as held.
        val st = owner.startedAtMs ?: return false
        return !processAliveCheck(owner.pid, st)
    }

    /**
     * True when [holder] may claim or take over the port: no marker exists, or the marker names the
     * same holder (ignoring case) and is either this process's own or stale.
     */
    fun canReclaim(holder: String): Boolean = when (val lock = readMarker()) {
        LockState.Missing -> true
        // An unreadable marker is never reclaimable, so release leaves it in place.
        LockState.Unreadable -> false
        is LockState.Owner -> lock.holder.equals(holder, ignoreCase = true) && (isOwnMarker(lock) || isStaleMarker(lock))
    }

    /** True when no marker exists, or [holder]'s own marker is stale. */
    fun isStaleFor(holder: String): Boolean = when (val lock = readMarker()) {
        LockState.Missing -> true
        LockState.Unreadable -> false
        is LockState.Owner -> lock.holder.equals(holder, ignoreCase = true) && isStaleMarker(lock)
    }

    /**
     * Writes [holder]'s marker under the file lock. Throws when the lock cannot be taken in time.
     */
    fun acquire(holder: String) {
        // Overwrites any existing marker, whoever holds it.
        if (!withFileLock { writeMarker(holder) }) throw holderBusyException()
    }

    /**
     * Like [acquire], but writes the marker only when none exists or the current one is this process's
     * own or stale. Throws when the lock cannot be taken in time.
     */
    fun takeOver(holder: String) {
        if (!withFileLock {
                val lock = readMarker()
                // When another live process owns the marker, nothing is written and takeOver still
                // returns without throwing.
                if (lock == LockState.Missing || isOwnMarker(lock) || isStaleMarker(lock)) writeMarker(holder)
            }
        ) throw holderBusyException()
    }

    /**
     * Deletes the marker when [canReclaim] allows it for [holder]. Best-effort: when the lock cannot be
     * taken in time, a warning is logged and the marker is left as it is.
     */
    fun release(holder: String) {
        withFileLock(
            onContention = {
                AppLogger.w(
                    "RunnerPortMarker",
                    "Another process holds ${lockFile.name} for over ${lockTimeoutMs}ms; the marker is left as it is",
                )
            },
        ) {
            if (canReclaim(holder) && readMarker() != LockState.Missing) markerFile.delete()
        }
    }

    private fun holderBusyException() = E2eExecutionException(
        "Another Dev Scenario process holds the runner port marker; try again",
    )

    private fun writeMarker(holder: String) {
        // The temp file sits beside the marker so ATOMIC_MOVE stays on one file system; readers
        // see the old or the new marker, never a half-written one.
        val tmp = File.createTempFile("wda-port-", ".tmp", markerFile.parentFile)
        try {
            tmp.writeText(json.encodeToString(Stored.serializer(), Stored(pid = pid, startedAtMs = startedAtMs, holder = holder)))
            Files.move(
                tmp.toPath(),
                markerFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move nothing is left at this path; after a failure this removes
            // the partial file.
            tmp.delete()
        }
    }

    /**
     * Runs [action] under an exclusive file lock, returning `true` when it ran. OS file locks are held
     * by the whole JVM, so a thread-level lock first serializes callers within this process.
     */
    private fun withFileLock(
        onContention: () -> Unit = {},
        action: () -> Unit,
    ): Boolean {
        markerFile.parentFile?.mkdirs()
        // Keyed by canonical path so different File paths to one lock file share one thread lock;
        // entries stay for the life of the process.
        val threadLock = locksByPath.computeIfAbsent(lockFile.canonicalPath) { ReentrantLock() }
        // A pending interrupt makes FileChannel operations close the channel and throw, so the
        // flag is cleared here and restored at the end.
        var interrupted = Thread.interrupted()
        try {
            threadLock.lock()
            try {
                // WRITE is needed because an exclusive lock requires a writable channel.
                FileChannel.open(
                    lockFile.toPath(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                ).use { channel ->
                    // Try-lock with a deadline rather than blocking: FileChannel.lock() has no timeout.
                    val fileLock = tryLockWithin(channel) { interrupted = true }
                    if (fileLock == null) {
                        onContention()
                        return false
                    }
                    fileLock.use { action() }
                    return true
                }
            } finally {
                threadLock.unlock()
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * Acquires the OS lock or gives up after [lockTimeoutMs]. An interrupt while waiting is consumed
     * here (reported via [onInterrupt]) so the lock attempt keeps retrying up to the deadline; the
     * caller restores the interrupt flag afterwards.
     */
    private fun tryLockWithin(channel: FileChannel, onInterrupt: () -> Unit): FileLock? {
        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(lockTimeoutMs)
        while (true) {
            channel.tryLock()?.let { return it }
            if (System.nanoTime() >= deadlineNanos) return null
            // Polls every 10 ms; the default 2000 ms timeout allows about 200 attempts.
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10))
            if (Thread.interrupted()) onInterrupt()
        }
    }

    @Serializable
    @SerialName("ge.devtool.app.iosdriver.internal.RunnerPortMarker.Stored")
    private data class Stored(
        val pid: Long,
        val startedAtMs: Long? = null,
        val holder: String,
    )

    private companion object {
        /**
         * Unknown keys are ignored so a marker with extra fields still parses.
         */
        val json = Json { ignoreUnknownKeys = true }
        val locksByPath = ConcurrentHashMap<String, ReentrantLock>()
    }
}
