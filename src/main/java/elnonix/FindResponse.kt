package elnonix

/**
 * The device's answer to a find request: whether the element was [found], its bounds and state,
 * and why the answer may be incomplete ([fallback], [timedOut], [truncatedReason], [webLoading]).
 */
data class FindResponse(
    val found: Boolean,
    /** The device could not resolve the selector itself; the caller falls back to a hierarchy dump. */
    val fallback: Boolean = false,
    val timedOut: Boolean = false,
    /** Why the device trimmed its search, or null when it searched everything. */
    val truncatedReason: String? = null,
    /** Bundle ids of foreign (e.g. system) content covering the app. */
    val foreignContent: List<String> = emptyList(),
    /** A web page on screen was still loading. */
    val webLoading: Boolean = false,
    val left: Double = 0.0,
    val top: Double = 0.0,
    val right: Double = 0.0,
    val bottom: Double = 0.0,
    val text: String = "",
    val identifier: String = "",
    /** The element type (XCUIElementType raw value). */
    val elementType: Int = 0,
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val focused: Boolean = false,
    /** Top edge of the on-screen keyboard, or null when none is shown. */
    val keyboardTop: Double? = null,
    val underKeyboard: Boolean = false,
) {
    /**
     * The centre is the midpoint of the edges: left 10 and right 110 give 60. With the default
     * bounds, as on an answer without a match, the centre is (0, 0), so check found before tapping
     * it.
     */
    val centerX: Double get() = (left + right) / 2.0
    val centerY: Double get() = (top + bottom) / 2.0
}
