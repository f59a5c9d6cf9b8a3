package elnonix

import ge.devtool.app.devicehierarchy.UiBounds
import kotlin.math.roundToInt

/** What a query reports about one matched element. */
data class ElementSummary(
    val text: String,
    val identifier: String,
    val accessibilityLabel: String,
    val value: String,
    /** The element's role name (e.g. `Button`), or its type number when it has none. */
    val type: String,
    val bounds: UiBounds,
    val enabled: Boolean,
    val selected: Boolean,
    val focused: Boolean,
) {
    companion object {
        /** Summarises [node], naming its type through [finder]. */
        fun of(node: IosWdaNode, finder: ElementFinder): ElementSummary = ElementSummary(
            text = node.text,
            identifier = node.identifier,
            accessibilityLabel = node.accessibilityLabel,
            value = node.value,
            type = finder.getTypeName(node.elementType),
            bounds = UiBounds(
                node.frame.x.roundToInt(),
                node.frame.y.roundToInt(),
                (node.frame.x + node.frame.width).roundToInt(),
                (node.frame.y + node.frame.height).roundToInt(),
            ),
            enabled = node.isEnabled,
            selected = node.isSelected,
            focused = node.hasFocus,
        )
    }
}
