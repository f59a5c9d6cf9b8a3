package elnonix

/**
 * Flat selector describing which iOS element to look up.
 */
data class IosWdaSelectorRequest(
    val text: String? = null,
    val containsText: String? = null,
    val textRegex: String? = null,
    val id: String? = null,
    val testTag: String? = null,
    val label: String? = null,
    val className: String? = null,
    val enabled: Boolean? = null,
    val clickable: Boolean? = null,
    val index: Int? = null,
    val hasChildOf: Boolean = false,
    val sdkResolved: Boolean = false,
)
