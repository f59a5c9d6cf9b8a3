package elnonix

/** Poll delays that grow with each attempt. */
internal object Backoff {
    /** The delay never grows past this many doublings of the base delay. */
    private const val MAX_DOUBLINGS = 3

    /** The pause before retry [attempt] (0-based): [baseMs], doubled per attempt, at most 8 × [baseMs]. */
    fun delay(attempt: Int, baseMs: Long): Long =
        baseMs shl attempt.coerceIn(0, MAX_DOUBLINGS)
}
