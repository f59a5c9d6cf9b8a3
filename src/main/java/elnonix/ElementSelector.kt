package elnonix

/**
 * Which element a step targets. Each non-null field is one criterion; a node must meet all of them.
 * [index] picks one of the matches (in hierarchy order), [ancestor] restricts matches to the
 * descendants of (or elements framed inside) the elements the ancestor selector finds.
 */
data class ElementSelector(
    /** Exact visible text. */
    val text: String? = null,
    /** Text or identifier containing this, case-insensitively. */
    val containsText: String? = null,
    /** A regular expression found in the visible text. */
    val pattern: String? = null,
    /** The identifier or its last `/` or `.` segment (the app's test tag). */
    val name: String? = null,
    /** Exact accessibility identifier (resource id). */
    val identifier: String? = null,
    /** Accessibility label (placeholder for text fields). */
    val label: String? = null,
    /** Exact text or exact identifier; used only when no other text or id criterion is given. */
    val exactText: String? = null,
    /** Element type number or a part of one of its role names. */
    val typeName: String? = null,
    val enabled: Boolean? = null,
    /** Whether the element is an enabled control. */
    val interactive: Boolean? = null,
    /** Whether the element has a non-empty frame. */
    val hasArea: Boolean? = null,
    /** The element lies under an element matching this selector. */
    val ancestor: ElementSelector? = null,
    /** Which of the matches to take (0-based); null takes the first, or all for lists. */
    val index: Int? = null,
)
