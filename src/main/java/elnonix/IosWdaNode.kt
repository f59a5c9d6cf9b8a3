package elnonix

/** Flat representation of one WDA tree element. */
data class IosWdaNode(
    val text: String,
    val identifier: String,
    val frame: Frame,
    val elementType: Int,
    val isEnabled: Boolean,
    val isSelected: Boolean,
    val hasFocus: Boolean,
    val placeholderValue: String,
    val value: String,
    val isWeb: Boolean,
    val accessibilityLabel: String,
    /** Index of this node in the flattened tree. */
    val treeIndex: Int,
    /** Whether the node lies under the keyboard. */
    val underKeyboard: Boolean,
) {
    /**
     * Centers stay fractional. For example, x 10 and width 5 give 12.5.
     */
    val centerX: Double get() = frame.x + frame.width / 2.0
    val centerY: Double get() = frame.y + frame.height / 2.0

    /**
     * A selected node always counts as checked. Otherwise only the listed element types with value
     * "1" count as checked.
     */
    val isChecked: Boolean
        get() = isSelected || (elementType in checkableElementTypes && value == "1")

    private companion object {
        // Element types whose value "1" means checked.
        private val checkableElementTypes = setOf(12, 23, 40, 41)
    }
}
