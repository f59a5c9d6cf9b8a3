package elnonix

/** Selector labels and tap coordinate parsing. */
internal object SelectorFormatter {

/** A human-readable label for an element selector. */
internal fun elementLabel(selector: ElementSelector): String = SelectorDescriber.describe(selector)

/** Whether a tap coordinate string is a percentage (e.g. `50%`) rather than absolute points. */
internal fun isPercent(s: String): Boolean = s.trim().endsWith("%")

/**
 * Resolves a tap coordinate string to screen points. Accepts a bare number of
 * points, a `px`-suffixed number of points, or a percentage of [screenSize]
 * offset from [origin].
 *
 * @throws IllegalArgumentException when [s] isn't a valid coordinate, or is a
 * percentage given without the screen size.
 */
internal fun parseCoordinate(
    s: String,
    origin: Double,
    screenSize: Double?,
): Double {
    val v = s.trim().removeSuffix("px")
    val points = v.toDoubleOrNull()
    return when {
        v.endsWith("%") -> {
            // The percentage is validated before the screen size, so a malformed percentage
            // reports as invalid first.
            val percent = v.removeSuffix("%").trim().toDoubleOrNull() ?: throw IllegalArgumentException("Invalid iOS tap coordinate: $s")
            requireNotNull(screenSize) { "Percentage iOS tap coordinate needs the screen size: $s" }
            // For example, origin 100, screen size 400 and "25%" give 100 + 400 × 25 / 100 = 200.
            origin + screenSize * percent / 100.0
        }
        // "px" was already removed, so "12px" and "12" both give 12.0.
        points != null -> points
        else -> throw IllegalArgumentException("Invalid iOS tap coordinate: $s")
    }
}
}
