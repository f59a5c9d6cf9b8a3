/*
 * Outcome of reading a lock: absent, unreadable, or held by a known process.
 */
package elnonix

sealed interface LockState {
    data object Missing : LockState
    data object Unreadable : LockState
    data class Owner(
        val pid: Long,
        val startedAtMs: Long?,
        val holder: String,
    ) : LockState
}
