package elnonix

internal enum class StepKind(
    /** The SDK command this step needs; a step whose command the SDK doesn't support runs on WDA. */
    val commandName: String? = null,
    /** Whether the step touches an arbitrary point, which is what can land on foreign content. */
    val isDirect: Boolean = false,
) {
    /**
     * Steps without a command never route for lack of support.
     */
    READ,
    TAP,
    /**
     * Only POINT_TAP and TEXT are direct, so only they check for foreign content.
     */
    POINT_TAP(isDirect = true),
    TEXT(isDirect = true),
    SCROLL,
    SWIPE("swipe"),
    LONG_PRESS("longPress"),
    DRAG("dragAndDrop"),
    PINCH("pinch"),
    BACK("back"),
    /** The home gesture is the system's: an in-app SDK can't leave its app, so it runs on WDA. */
    HOME("home"),
}
