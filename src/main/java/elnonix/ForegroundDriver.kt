/*
 * Forwards every IosBridge call except timing attachment to whichever backend the router reports
 * at the moment of that call, passing arguments and results through unchanged. The class keeps no
 * state of its own: the choice of backend lives in the router, so a switch there takes effect on
 * the next call. Timing listeners are attached to the router's backends directly, not to the
 * current one.
 */
package elnonix

/**
 * An [IosBridge] that sends each call to the backend [router] has in use at that moment: the in-app
 * SDK, or WebDriverAgent while WDA is enabled or the running step is routed to it.
 */
internal class ForegroundDriver(
    private val router: BackendRouter,
) : IosBridge {
    /**
     * A getter with no backing field, so each call reads the router again; two calls in a row,
     * such as findElement then tap, can reach different backends if the router switches between
     * them.
     */
    private val backend: IosBridge get() = router.peekBackend

    /**
     * Attaches the listener to the fallback and to the WDA backend instead of to the current
     * backend, so timings are recorded whichever backend a later call reaches.
     */
    override fun attachTimings(timings: AccessibilityListener) {
        router.fallback.attachTimings(timings)
        // The safe call skips this when the router has no WDA backend; then only the fallback
        // receives the listener.
        router.wdaBackend?.attachTimings(timings)
    }

    override fun tap(x: Double, y: Double, stepArgs: List<String>) =
        backend.tap(x, y, stepArgs)

    /**
     * A null result from the backend is returned as is; nothing here retries or substitutes
     * another backend.
     */
    override fun tapExpecting(
        x: Double,
        y: Double,
        expect: IosWdaSelectorRequest,
        stepArgs: List<String>,
    ): ActionResult? = backend.tapExpecting(x, y, expect, stepArgs)

    override fun longPress(x: Double, y: Double, durationSeconds: Double, stepArgs: List<String>) =
        backend.longPress(x, y, durationSeconds, stepArgs)

    override fun tapForDurationExpecting(
        x: Double,
        y: Double,
        durationSeconds: Double,
        expect: IosWdaSelectorRequest,
        stepArgs: List<String>,
    ): ActionResult? = backend.tapForDurationExpecting(x, y, durationSeconds, expect, stepArgs)

    override fun dismissDialog(
        x: Double,
        y: Double,
        stepArgs: List<String>,
    ): IosDialogDismissal = backend.dismissDialog(x, y, stepArgs)

    override fun typeText(text: String, stepArgs: List<String>) =
        backend.typeText(text, stepArgs)

    override fun swipe(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        durationSeconds: Double,
        stepArgs: List<String>,
    ) = backend.swipe(fromX, fromY, toX, toY, durationSeconds, stepArgs)

    override fun swipeTimed(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        durationSeconds: Double,
        holdSeconds: Double,
        stepArgs: List<String>,
    ) = backend.swipeTimed(fromX, fromY, toX, toY, durationSeconds, holdSeconds, stepArgs)

    override fun multiTouchGesture(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        pressSeconds: Double,
        holdSeconds: Double,
        stepArgs: List<String>,
    ) = backend.multiTouchGesture(fromX, fromY, toX, toY, pressSeconds, holdSeconds, stepArgs)

    override fun dragAndDrop(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        request: IosDragRequest,
        stepArgs: List<String>,
    ) = backend.dragAndDrop(fromX, fromY, toX, toY, request, stepArgs)

    override fun pinch(
        x: Double,
        y: Double,
        fromDistance: Double,
        toDistance: Double,
        durationSeconds: Double,
        stepArgs: List<String>,
    ) = backend.pinch(x, y, fromDistance, toDistance, durationSeconds, stepArgs)

    /**
     * Calls the backend's one-argument overload, not the token overload with a null token, so the
     * two overloads stay distinct on the backend.
     */
    override fun pageSource(stepArgs: List<String>): String =
        backend.pageSource(stepArgs)

    /**
     * The token is forwarded untouched, including null.
     */
    override fun pageSource(stepArgs: List<String>, token: String?): String =
        backend.pageSource(stepArgs, token)

    override fun dismissKeyboard(stepArgs: List<String>) =
        backend.dismissKeyboard(stepArgs)

    override fun setClipboard(text: String, stepArgs: List<String>) =
        backend.setClipboard(text, stepArgs)

    override fun pasteText(stepArgs: List<String>) =
        backend.pasteText(stepArgs)

    override fun setSystemProperties(properties: Map<String, String>, stepArgs: List<String>) =
        backend.setSystemProperties(properties, stepArgs)

    override fun clearAppData(
        appId: String,
        keepFiles: List<String>,
        stepArgs: List<String>,
    ): String? = backend.clearAppData(appId, keepFiles, stepArgs)

    override fun appAction(
        action: String,
        arguments: Map<String, String>,
        timeoutMs: Long,
        stepArgs: List<String>,
    ): Map<String, String> = backend.appAction(action, arguments, timeoutMs, stepArgs)

    override fun setDeviceOrientation(orientation: String, stepArgs: List<String>) =
        backend.setDeviceOrientation(orientation, stepArgs)

    /**
     * A null or fallback response from the backend reaches the caller unchanged; any
     * hierarchy-dump fallback happens outside this class.
     */
    override fun findElement(request: IosWdaSelectorRequest, stepArgs: List<String>): FindResponse? =
        backend.findElement(request, stepArgs)

    override fun waitFor(
        request: IosWdaSelectorRequest,
        timeoutMs: Long,
        hidden: Boolean,
        stepArgs: List<String>,
    ): FindResponse? = backend.waitFor(request, timeoutMs, hidden, stepArgs)

    /**
     * Takes no step arguments, and the backend is still chosen by the router when the call is
     * made.
     */
    override fun getScreenshot(): ByteArray? = backend.getScreenshot()

    override fun getStatus(): String? = backend.getStatus()

    override fun getForeignContent(stepArgs: List<String>): List<String>? = backend.getForeignContent(stepArgs)

    /**
     * Both durations go to the backend as given, with no defaults or clamping applied here.
     */
    override fun isForegroundAppIdle(quietMillis: Long, timeoutMillis: Long): IosAppIdle? =
        backend.isForegroundAppIdle(quietMillis, timeoutMillis)
}
