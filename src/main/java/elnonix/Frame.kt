package elnonix

/** An element's frame in screen points: origin [x], [y] and size [width], [height]. */
data class Frame(val x: Double, val y: Double, val width: Double, val height: Double) {
    constructor(x: Int, y: Int, width: Int, height: Int) :
        this(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble())

    val right: Double get() = x + width
    val bottom: Double get() = y + height

    /** Whether [other] lies wholly inside this frame. */
    fun contains(other: Frame): Boolean =
        other.x >= x && other.y >= y && other.right <= right && other.bottom <= bottom

    /** Whether this frame and [other] share some area. */
    fun intersects(other: Frame): Boolean =
        x < other.right && other.x < right && y < other.bottom && other.y < bottom

    /** Reading-order key: top edge first, then left edge. */
    fun score(): Double = y * 100_000.0 + x
}

/** Edges of a box in screen points. */
data class Rect(val left: Double, val top: Double, val right: Double, val bottom: Double)
