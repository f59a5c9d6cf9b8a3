/*
 * Wraps another IosBridge and forwards every call unchanged, returning the delegate's result,
 * while calling the two argument-less hook lambdas around actions that touch the screen. Hooks run
 * only once the delegate call has returned, so a slow delegate delays them. An exception from the
 * delegate skips the hooks, except in the two methods that call afterHook from a finally block.
 */
package elnonix

/**
 * [IosBridge] wrapper that runs hooks after operations that can change what is
 * on screen. Taps, text entry, dialog handling and app actions run [afterHook];
 * gestures, drags and orientation changes run [beforeHook] and then
 * [afterHook]. Reads and setup calls run no hook.
 */
internal class CallbackDecorator(
    private val delegate: IosBridge,
    private val beforeHook: () -> Unit,
    private val afterHook: () -> Unit,
) : IosBridge {
    /**
     * Reads pass straight through with no hook, so callers can poll status, elements, page source,
     * idle state or screenshots without running either hook.
     */
    override fun getStatus(): String? = delegate.getStatus()

    override fun findElement(request: IosWdaSelectorRequest, extra: List<String>): FindResponse? =
        delegate.findElement(request, extra)

    override fun waitFor(
        request: IosWdaSelectorRequest,
        waitTimeoutMs: Long,
        waitEvenWhenFound: Boolean,
        extra: List<String>,
    ): FindResponse? =
        delegate.waitFor(request, waitTimeoutMs, waitEvenWhenFound, extra)

    /**
     * clearAppData and appAction are the only methods whose hook sits in a finally block, so
     * afterHook runs even when the delegate throws, and the exception still propagates once the
     * hook returns.
     */
    override fun clearAppData(bundleId: String, paths: List<String>, extra: List<String>): String? =
        try {
            delegate.clearAppData(bundleId, paths, extra)
        } finally {
            afterHook()
        }

    override fun appAction(
        action: String,
        arguments: Map<String, String>,
        timeoutMs: Long,
        extra: List<String>,
    ): Map<String, String> =
        try {
            delegate.appAction(action, arguments, timeoutMs, extra)
        } finally {
            afterHook()
        }

    /**
     * also runs afterHook after the delegate has produced its dismissal, then returns that same
     * value, so callers see the delegate's result unchanged.
     */
    override fun dismissDialog(x: Double, y: Double, extra: List<String>): IosDialogDismissal =
        delegate.dismissDialog(x, y, extra).also { afterHook() }

    /**
     * If delegate.tap throws, the next line is never reached and afterHook is skipped; the same
     * holds for every method below that calls its hooks sequentially.
     */
    override fun tap(x: Double, y: Double, extra: List<String>) {
        delegate.tap(x, y, extra)
        afterHook()
    }

    /**
     * A null ActionResult from the delegate still runs afterHook, because also is applied to the
     * nullable result itself.
     */
    override fun tapExpecting(x: Double, y: Double, request: IosWdaSelectorRequest, extra: List<String>): ActionResult? =
        delegate.tapExpecting(x, y, request, extra).also { afterHook() }

    override fun longPress(x: Double, y: Double, duration: Double, extra: List<String>) {
        delegate.longPress(x, y, duration, extra)
        afterHook()
    }

    override fun tapForDurationExpecting(
        x: Double,
        y: Double,
        duration: Double,
        request: IosWdaSelectorRequest,
        extra: List<String>,
    ): ActionResult? =
        delegate.tapForDurationExpecting(x, y, duration, request, extra).also { afterHook() }

    override fun typeText(text: String, extra: List<String>) {
        delegate.typeText(text, extra)
        afterHook()
    }

    override fun setClipboard(text: String, extra: List<String>) {
        delegate.setClipboard(text, extra)
        // No hook: setting the clipboard does not change the UI.
    }

    override fun swipe(
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        duration: Double,
        extra: List<String>,
    ) {
        delegate.swipe(x1, y1, x2, y2, duration, extra)
        // beforeHook is called only after the delegate's swipe has returned, with afterHook
        // straight after it, so both hooks run after the gesture; dragAndDrop, swipeTimed, pinch,
        // multiTouchGesture and setDeviceOrientation use the same order.
        beforeHook()
        afterHook()
    }

    override fun dragAndDrop(x1: Double, y1: Double, x2: Double, y2: Double, request: IosDragRequest, extra: List<String>) {
        delegate.dragAndDrop(x1, y1, x2, y2, request, extra)
        beforeHook()
        afterHook()
    }

    override fun swipeTimed(
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
        swipeDurationSecs: Double,
        holdDurationSecs: Double,
        extra: List<String>,
    ) {
        delegate.swipeTimed(startX, startY, endX, endY, swipeDurationSecs, holdDurationSecs, extra)
        beforeHook()
        afterHook()
    }

    override fun pinch(
        centerX: Double,
        centerY: Double,
        startDistance: Double,
        endDistance: Double,
        duration: Double,
        extra: List<String>,
    ) {
        delegate.pinch(centerX, centerY, startDistance, endDistance, duration, extra)
        beforeHook()
        afterHook()
    }

    override fun multiTouchGesture(
        centerX: Double,
        centerY: Double,
        startDistance: Double,
        endDistance: Double,
        duration: Double,
        velocity: Double,
        extra: List<String>,
    ) {
        delegate.multiTouchGesture(centerX, centerY, startDistance, endDistance, duration, velocity, extra)
        beforeHook()
        afterHook()
    }

    override fun dismissKeyboard(extra: List<String>) {
        delegate.dismissKeyboard(extra)
        afterHook()
    }

    override fun setDeviceOrientation(orientation: String, extra: List<String>) {
        delegate.setDeviceOrientation(orientation, extra)
        beforeHook()
        afterHook()
    }

    override fun pageSource(extra: List<String>): String =
        delegate.pageSource(extra)

    override fun pageSource(extra: List<String>, token: String?): String =
        // No hooks: a read-only capture.
        delegate.pageSource(extra, token)

    override fun isForegroundAppIdle(quietMs: Long, timeoutMs: Long): IosAppIdle? =
        delegate.isForegroundAppIdle(quietMs, timeoutMs)

    /**
     * Attaching timings, like setSystemProperties, is a setup call and runs no hook.
     */
    override fun attachTimings(timings: AccessibilityListener) {
        delegate.attachTimings(timings)
    }

    /**
     * Pasting runs afterHook like typeText, while setClipboard alone runs none.
     */
    override fun pasteText(extra: List<String>) {
        delegate.pasteText(extra)
        afterHook()
    }

    override fun getScreenshot(): ByteArray? = delegate.getScreenshot()

    override fun getForeignContent(extra: List<String>): List<String>? = delegate.getForeignContent(extra)

    override fun setSystemProperties(properties: Map<String, String>, extra: List<String>) {
        delegate.setSystemProperties(properties, extra)
    }
}
