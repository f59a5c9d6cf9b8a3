package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

/**
 * The bridge iOS UI steps are dispatched through.
 *
 * Every UI verb takes, as `stepArgs`, the ids of the apps the step acts on.
 */
interface IosBridge {
    /**
     * Hands the backend the [timings] its requests are timed into. Does nothing by default.
     */
    fun attachTimings(timings: AccessibilityListener) {}

    fun tap(x: Double, y: Double, stepArgs: List<String>)

    fun tapExpecting(
        x: Double,
        y: Double,
        expect: IosWdaSelectorRequest,
        stepArgs: List<String>,
    ): ActionResult? {
        // Bridges that can't check [expect] only tap, and null means the expectation went
        // unchecked.
        tap(x, y, stepArgs)
        return null
    }

    fun longPress(x: Double, y: Double, durationSeconds: Double, stepArgs: List<String>)

    /**
     * Same as tapExpecting: by default a plain long press with an unchecked expectation.
     */
    fun tapForDurationExpecting(
        x: Double,
        y: Double,
        durationSeconds: Double,
        expect: IosWdaSelectorRequest,
        stepArgs: List<String>,
    ): ActionResult? {
        longPress(x, y, durationSeconds, stepArgs)
        return null
    }

    /**
     * By default this reports "not dismissed" instead of throwing, so the caller gets a reason it
     * can act on.
     */
    fun dismissDialog(
        x: Double,
        y: Double,
        stepArgs: List<String>,
    ): IosDialogDismissal = IosDialogDismissal(
        dismissed = false,
        reason = "this backend can't dismiss dialogs",
    )

    fun typeText(text: String, stepArgs: List<String>)

    fun swipe(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        durationSeconds: Double,
        stepArgs: List<String>,
    )

    fun swipeTimed(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        durationSeconds: Double,
        holdSeconds: Double,
        stepArgs: List<String>,
    ) {
        // The default drops holdSeconds, so the swipe ends without any hold at the end.
        swipe(fromX, fromY, toX, toY, durationSeconds, stepArgs)
    }

    fun multiTouchGesture(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        pressSeconds: Double,
        holdSeconds: Double,
        stepArgs: List<String>,
    )

    fun dragAndDrop(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        request: IosDragRequest,
        stepArgs: List<String>,
    ) {
        // A drag is a multi-touch gesture whose press and hold times come from [request].
        multiTouchGesture(
            fromX = fromX,
            fromY = fromY,
            toX = toX,
            toY = toY,
            pressSeconds = request.pressSeconds,
            holdSeconds = request.holdSeconds,
            stepArgs = stepArgs,
        )
    }

    fun pinch(
        x: Double,
        y: Double,
        fromDistance: Double,
        toDistance: Double,
        durationSeconds: Double,
        stepArgs: List<String>,
    ) {
        // This throws an unsupported-command error, while setClipboard and pasteText throw
        // execution errors.
        throw E2eUnsupportedCommandException("pinch is not supported by this iOS bridge")
    }

    fun pageSource(stepArgs: List<String>): String

    /**
     * By default [token] is ignored and the page source is read as if no token were given.
     */
    fun pageSource(stepArgs: List<String>, token: String?): String =
        pageSource(stepArgs)

    /**
     * Dismisses the on-screen keyboard, using the given step args.
     */
    fun dismissKeyboard(stepArgs: List<String>)

    fun setClipboard(text: String, stepArgs: List<String>) {
        throw E2eExecutionException(
            "setClipboard is not supported by this iOS bridge — use in-app SDK mode",
        )
    }

    fun pasteText(stepArgs: List<String>) {
        throw E2eExecutionException(
            "pasteText is not supported by this iOS bridge — use in-app SDK mode",
        )
    }

    /**
     * Sets the device's system [properties]. Does nothing by default.
     */
    fun setSystemProperties(properties: Map<String, String>, stepArgs: List<String>) {}

    /**
     * Erases the app under test's data. Unsupported by default.
     */
    fun clearAppData(
        appId: String,
        keepFiles: List<String>,
        stepArgs: List<String>,
    ): String? {
        // Bridges that can't erase app data fail the step here, never skip it.
        throw E2eExecutionException("clearAppData is not supported by this iOS bridge")
    }

    /**
     * Runs an action against the in-app SDK. Unsupported by default.
     */
    fun appAction(
        action: String,
        arguments: Map<String, String>,
        timeoutMs: Long,
        stepArgs: List<String>,
    ): Map<String, String> {
        throw E2eExecutionException(
            "appAction is not supported by this iOS bridge — use in-app SDK mode",
        )
    }

    /**
     * Rotates the device to [orientation]. Unsupported by default.
     */
    fun setDeviceOrientation(orientation: String, stepArgs: List<String>) {
        // The message points to the XCUITest runner as the path that can rotate.
        throw E2eUnsupportedCommandException(
            "setDeviceOrientation is not supported by this iOS bridge — " +
                "switch to the XCUITest runner, which rotates via XCUIDevice",
        )
    }

    /**
     * Resolves one element. Null means "not handled here", not "not found".
     */
    fun findElement(request: IosWdaSelectorRequest, stepArgs: List<String>): FindResponse? = null

    /** Waits for the element. Null means "not handled here". */
    fun waitFor(
        request: IosWdaSelectorRequest,
        timeoutMs: Long,
        hidden: Boolean,
        stepArgs: List<String>,
    ): FindResponse? = null

    /**
     * The PNG bytes of a screenshot, or null when this bridge cannot provide them.
     */
    fun getScreenshot(): ByteArray? = null

    /** The backend's `/status` answer, or null. */
    fun getStatus(): String? = null

    /**
     * The kinds of content on screen the backend can read but not act on, or null
     * when this bridge can't tell.
     */
    fun getForeignContent(stepArgs: List<String>): List<String>? = null

    /**
     * Measures whether the foreground app is idle, or null when this bridge
     * cannot tell.
     */
    fun isForegroundAppIdle(quietMillis: Long, timeoutMillis: Long): IosAppIdle? = null
}
