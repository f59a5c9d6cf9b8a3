package elnonix

/**
 * Maps a generic [ElementSelector] to the WDA bridge select request.
 */
fun toFindRequest(selector: ElementSelector): IosWdaSelectorRequest = IosWdaSelectorRequest(
    text = selector.text,
    containsText = selector.containsText,
    textRegex = selector.pattern,
    id = selector.identifier,
    testTag = selector.name,
    label = selector.label,
    className = selector.typeName,
    enabled = selector.enabled,
    clickable = selector.interactive,
    index = selector.index,
    hasChildOf = ElementPredicate.hasChildOf(selector),
)
