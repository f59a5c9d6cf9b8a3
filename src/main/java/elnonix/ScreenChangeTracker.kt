package elnonix

/**
 * Compares each screen state with the one recorded before it, to notice when a repeated action
 * (e.g. a scroll) stopped changing the screen. [isUnchanged] decides whether two states match.
 */
internal class ScreenChangeTracker<T>(
    private val isUnchanged: (previous: T, current: T) -> Boolean,
) {
    private var previous: T? = null
    private var hasPrevious = false

    /** Records [current]; true when it is unchanged from the state recorded before it. */
    fun record(current: T): Boolean {
        @Suppress("UNCHECKED_CAST")
        val unchanged = hasPrevious && isUnchanged(previous as T, current)
        previous = current
        hasPrevious = true
        return unchanged
    }
}
