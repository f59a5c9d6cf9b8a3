/*
 * Sends every gesture and text-input call through BackendRouter.withRouting with a StepKind, then
 * hands the work to IosGestures or KeyboardInput. Each public method goes through runAction. That
 * passes along the kind and a direct flag, which defaults to the kind's isDirect. For long presses
 * and drags, the flag is instead computed from whether a command is an AnchoredPoint. Taps and
 * double taps choose their kind by command shape through actionFor.
 */
package elnonix

/**
 * Gesture dispatch for the live driver: routes each gesture to [IosGestures]
 * or [KeyboardInput] under the matching [StepKind].
 */
internal class ActionDispatcher(
    private val driver: BackendRouter,
    private val gestures: IosGestures,
    private val textInput: KeyboardInput,
) {
    /**
     * Holds no gesture state of its own; resetting only invalidates the router.
     */
    fun reset() = driver.invalidate()

    /**
     * An AnchoredPoint command runs as POINT_TAP; any other command runs as TAP.
     */
    fun tapAt(command: DeviceCommand) = runAction(actionFor(command)) { gestures.tap(command) }

    fun tapOn(selector: ElementSelector) =
        runAction(StepKind.TAP) { gestures.tapElement(selector) }

    fun longPressAt(command: DeviceCommand, durationMs: Long?) =
        runAction(StepKind.LONG_PRESS, direct = command is AnchoredPoint) {
            gestures.pressAndHold(command, durationMs)
        }

    fun doubleTapAt(command: DeviceCommand) = runAction(actionFor(command)) {
        gestures.tapTwice(command)
    }

    fun pressHome() = runAction(StepKind.HOME) { gestures.navigateHome() }

    fun scrollDown() = runAction(StepKind.SCROLL) { gestures.swipeDefault() }

    /**
     * Without a duration this overload is a SCROLL step through scroll. With a duration, the
     * overload below is a SWIPE step through swipeFromElement.
     */
    fun swipeOn(selector: ElementSelector?, direction: DragOptions?) =
        runAction(StepKind.SCROLL) { gestures.scroll(selector, direction) }

    fun swipe(direction: DragOptions?) = runAction(StepKind.SWIPE) {
        gestures.swipe(direction)
    }

    fun swipeOn(selector: ElementSelector?, direction: DragOptions?, durationMs: Long?) =
        runAction(StepKind.SWIPE) { gestures.swipeFromElement(selector, direction, durationMs) }

    fun scrollUntilVisible(
        target: ElementSelector, container: ElementSelector?, direction: DragOptions?,
        maxSwipes: Int?, timeoutMs: Long?, durationMs: Long?,
    ) = runAction(StepKind.SCROLL) {
        gestures.scrollUntilVisible(target, container, direction, maxSwipes, timeoutMs, durationMs)
    }

    fun zoom(scaleUp: Boolean, sizeOrElement: DeviceCommand?) =
        runAction(StepKind.PINCH) { gestures.pinch(scaleUp, sizeOrElement) }

    fun swipe(
        source: DeviceCommand, target: DeviceCommand, durationMs: Long?, longPress: Boolean,
    ) = runAction(StepKind.DRAG, direct = source is AnchoredPoint || target is AnchoredPoint) {
        gestures.drag(source, target, durationMs, longPress)
    }

    fun swipe(
        source: DeviceCommand, direction: DragOptions,
        durationMs: Long?, longPress: Boolean,
    ) = runAction(StepKind.DRAG, direct = source is AnchoredPoint) {
        gestures.dragDirectional(source, direction, durationMs, longPress)
    }

    fun inputText(text: String) = runAction(StepKind.TEXT) { textInput.typeText(text) }

    fun eraseText(count: Int) = runAction(StepKind.TEXT) { textInput.deleteChars(count) }

    fun pressKey(key: String) = runAction(StepKind.TEXT) { textInput.pressKey(key) }

    fun clearText(element: ElementSelector) =
        runAction(StepKind.TEXT) { textInput.clearText(element) }

    /** Types the character with code [key]; special keys are raw characters (see [KeyboardInput]). */
    fun pressKeyCode(key: Int) = runAction(StepKind.TEXT) { textInput.typeText(String(Character.toChars(key))) }

    /** Puts [text] on the clipboard, then pastes it into the focused field. */
    fun pasteText(text: String) = runAction(StepKind.TEXT) {
        // The clipboard must be set before pasting, or the paste inserts whatever the clipboard
        // held before.
        textInput.setClipboard(text)
        textInput.pasteClipboard()
    }

    /**
     * Swipes in the DOWN direction but is tagged SCROLL, whereas swipe(direction) is tagged SWIPE.
     */
    fun scrollUp() = runAction(StepKind.SCROLL) { gestures.swipe(DragOptions.DOWN) }

    fun hideKeyboard() = runAction(StepKind.TEXT) { textInput.hideKeyboard() }

    /**
     * Every action funnels through here, so the router sees each step's kind and direct flag
     * before the block runs. It returns whatever the block returns.
     */
    private fun <T> runAction(
        kind: StepKind,
        direct: Boolean = kind.isDirect,
        block: () -> T,
    ): T = driver.withRouting(kind, direct, block)

    /** Classify a gesture's step kind by its command shape. */
    private fun actionFor(command: DeviceCommand): StepKind = when (command) {
        is AnchoredPoint -> StepKind.POINT_TAP
        else -> StepKind.TAP
    }
}
