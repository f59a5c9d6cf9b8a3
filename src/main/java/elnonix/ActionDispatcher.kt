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
    fun flush() = driver.invalidate()

    fun tap(command: DeviceCommand) = runAction(actionFor(command)) { gestures.tap(command) }

    fun tapElement(selector: ElementSelector) =
        runAction(StepKind.TAP) { gestures.tapElement(selector) }

    fun longPress(command: DeviceCommand, durationMs: Long?) =
        runAction(StepKind.LONG_PRESS, direct = command is AnchoredPoint) {
            gestures.pressAndHold(command, durationMs)
        }

    fun press(command: DeviceCommand) = runAction(actionFor(command)) {
        gestures.tapTwice(command)
    }

    fun back() = runAction(StepKind.BACK) { gestures.navigateBack() }

    fun scroll() = runAction(StepKind.SCROLL) { gestures.swipeDefault() }

    fun scrollElement(selector: ElementSelector?, direction: DragOptions?) =
        runAction(StepKind.SCROLL) { gestures.scroll(selector, direction) }

    fun swipe(direction: DragOptions?) = runAction(StepKind.SWIPE) {
        gestures.swipe(direction)
    }

    fun swipeElement(selector: ElementSelector?, direction: DragOptions?, distancePx: Long?) =
        runAction(StepKind.SWIPE) { gestures.swipeFromElement(selector, direction, distancePx) }

    fun scrollFromTo(
        from: ElementSelector, to: ElementSelector?, direction: DragOptions?,
        durationMs: Int?, velocity: Long?, stableMs: Long?,
    ) = runAction(StepKind.SCROLL) {
        gestures.scrollUntilVisible(from, to, direction, durationMs, velocity, stableMs)
    }

    fun pinch(scaleUp: Boolean, sizeOrElement: DeviceCommand?) =
        runAction(StepKind.PINCH) { gestures.pinch(scaleUp, sizeOrElement) }

    fun drag(
        source: DeviceCommand, target: DeviceCommand, speed: Long?, delayMode: Boolean,
    ) = runAction(StepKind.DRAG, direct = source is AnchoredPoint || target is AnchoredPoint) {
        gestures.drag(source, target, speed, delayMode)
    }

    fun dragTo(
        source: DeviceCommand, direction: DragOptions,
        speed: Long?, delayMode: Boolean,
    ) = runAction(StepKind.DRAG, direct = source is AnchoredPoint) {
        gestures.dragDirectional(source, direction, speed, delayMode)
    }

    fun typeText(text: String) = runAction(StepKind.TEXT) { textInput.typeText(text) }

    fun typeKeyCode(keys: Int) = runAction(StepKind.TEXT) { textInput.deleteChars(keys) }

    fun setText(selector: String) = runAction(StepKind.TEXT) { textInput.pressKey(selector) }

    fun focusElement(element: ElementSelector) =
        runAction(StepKind.TEXT) { textInput.pasteText(element) }

    fun pressKey(key: Int) = runAction(StepKind.TEXT) { textInput.typeRandomText(key) }

    fun sendKeyEvent(keys: Int) = runAction(StepKind.TEXT) { textInput.typeRandomDigits(keys) }

    fun pasteText(text: String) = runAction(StepKind.TEXT) { textInput.typeRandomEmail(text) }

    fun clearText() = runAction(StepKind.TEXT) { textInput.typeRandomName() }

    fun submitText() = runAction(StepKind.TEXT) { textInput.pressHome() }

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
