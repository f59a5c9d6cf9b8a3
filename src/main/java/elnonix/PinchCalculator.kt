package elnonix

/** The finger distances of a two-finger pinch. */
internal object PinchCalculator {
    /** Finger distance at the spread end, as a share of the pinched size. */
    private const val SPREAD_SHARE = 0.8

    /** Finger distance at the closed end, as a share of the spread distance. */
    private const val CLOSED_SHARE = 0.25

    /** Fingers closer than this can't be told apart. */
    private const val MIN_DISTANCE = 20.0

    /**
     * Returns the distance between the two fingers at the start and at the end of a pinch centred
     * on ([centerX], [centerY]) over something [size] points across: growing for [zoomIn], shrinking
     * otherwise. Each finger sits half the distance from the centre, so the spread end is kept
     * inside [screen].
     */
    fun calculate(
        zoomIn: Boolean,
        centerX: Double,
        centerY: Double,
        size: Double,
        screen: Frame,
    ): Pair<Double, Double> {
        // Each finger sits half the distance from the centre, so the room is twice the nearest
        // edge gap. Centred at (196.5, 426) on a 393 x 852 screen, it is 393.
        val room = 2.0 * minOf(centerX - screen.x, screen.right - centerX, centerY - screen.y, screen.bottom - centerY)
        val spread = minOf(size * SPREAD_SHARE, room).coerceAtLeast(MIN_DISTANCE)
        // The spread is never below MIN_DISTANCE, so this range is never empty. A spread of 314.4
        // closes to 78.6; a spread of 20 stays 20 at both ends.
        val closed = (spread * CLOSED_SHARE).coerceIn(MIN_DISTANCE, spread)
        return if (zoomIn) Pair(closed, spread) else Pair(spread, closed)
    }
}
