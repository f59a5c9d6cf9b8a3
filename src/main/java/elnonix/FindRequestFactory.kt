package elnonix

/**
 * Maps a generic [ClipboardText] to the WDA bridge select request.
 */
fun toFindRequest(selector: ClipboardText): IosWdaSelectorRequest = IosWdaSelectorRequest(
    text = selector.text,
    containsText = selector.containsText,
    textRegex = selector.textRegex,
    idToken = selector.resourceId,
    testTag = selector.testTag,
    label = selector.label,
    className = selector.className,
    enabled = selector.enabled,
    clickable = selector.clickable,
    index = selector.index,
    hasChildOf = ElementPredicate.hasChildOf(selector),
)
