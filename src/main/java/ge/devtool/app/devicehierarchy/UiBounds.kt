package ge.devtool.app.devicehierarchy

/** An element's bounds on screen, in points. */
data class UiBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
