package elnonix

/** Where a drag in a direction ends: near the edge of the box the dragged thing moves within. */
internal object DragResolver {
    /** Share of the box's size kept between the end point and the box's edge. */
    private const val EDGE_INSET = 0.05

    /**
     * The box [target] is dragged within: the first of [ancestors] (nearest first) that leaves
     * [target] room to move in [direction], or [screen] when none does.
     */
    fun resolve(target: Rect, ancestors: Sequence<Rect>, direction: DragOptions, screen: Rect): Rect =
        ancestors.map { clip(it, screen) }.firstOrNull { room(target, it, direction) >= 1.0 } ?: screen

    /** The end point of a drag of [target] in [direction] within [container], kept inside [screen]. */
    fun resolve(target: Rect, container: Rect, direction: DragOptions, screen: Rect): Pair<Double, Double> {
        val box = clip(container, screen)
        val centerX = (target.left + target.right) / 2.0
        val centerY = (target.top + target.bottom) / 2.0
        val insetX = (box.right - box.left) * EDGE_INSET
        val insetY = (box.bottom - box.top) * EDGE_INSET
        return when (direction) {
            DragOptions.UP -> Pair(centerX, box.top + insetY)
            DragOptions.DOWN -> Pair(centerX, box.bottom - insetY)
            DragOptions.LEFT -> Pair(box.left + insetX, centerY)
            DragOptions.RIGHT -> Pair(box.right - insetX, centerY)
        }
    }

    /** The end point of a drag from [point] in [direction] across the whole [screen]. */
    fun resolve(point: Rect, screen: Rect, direction: DragOptions): Pair<Double, Double> =
        resolve(point, screen, direction, screen)

    /** How far [target] can move in [direction] before it reaches [box]'s edge. */
    private fun room(target: Rect, box: Rect, direction: DragOptions): Double = when (direction) {
        DragOptions.UP -> target.top - box.top
        DragOptions.DOWN -> box.bottom - target.bottom
        DragOptions.LEFT -> target.left - box.left
        DragOptions.RIGHT -> box.right - target.right
    }

    /** [box] cut to the part inside [screen] ([screen] itself when they don't overlap). */
    private fun clip(box: Rect, screen: Rect): Rect {
        val clipped = Rect(
            maxOf(box.left, screen.left),
            maxOf(box.top, screen.top),
            minOf(box.right, screen.right),
            minOf(box.bottom, screen.bottom),
        )
        return if (clipped.left < clipped.right && clipped.top < clipped.bottom) clipped else screen
    }
}
