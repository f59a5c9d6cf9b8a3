package elnonix

/**
 * An [IosBridge] that sends each call to the backend [router] has in use at that moment: the in-app
 * SDK, or WebDriverAgent while WDA is enabled or the running step is routed to it.
 */
internal class ForegroundDriver(
    private val router: BackendRouter,
) : IosBridge {
    private val backend: IosBridge get() = router.peekBackend

    override fun setLogSink(sink: AccessibilityListener) {
        router.fallback.setLogSink(sink)
        router.wdaBackend?.setLogSink(sink)
    }

    override fun tap(x: Double, y: Double, stepArgs: List<String>) =
        backend.tap(x, y, stepArgs)

    override fun tapExpecting(
        x: Double,
        y: Double,
        expect: IosWdaSelectorRequest,
        stepArgs: List<String>,
    ): ActionResult? = backend.tapExpecting(x, y, expect, stepArgs)

    override fun longPress(x: Double, y: Double, durationMs: Double, stepArgs: List<String>) =
        backend.longPress(x, y, durationMs, stepArgs)

    override fun tapForDurationExpecting(
        x: Double,
        y: Double,
        durationMs: Double,
        expect: IosWdaSelectorRequest,
        stepArgs: List<String>,
    ): ActionResult? = backend.tapForDurationExpecting(x, y, durationMs, expect, stepArgs)

    override fun dismissDialog(
        timeoutSeconds: Double,
        appearTimeoutSeconds: Double,
        stepArgs: List<String>,
    ): IosDialogDismissal = backend.dismissDialog(timeoutSeconds, appearTimeoutSeconds, stepArgs)

    override fun typeText(text: String, stepArgs: List<String>) =
        backend.typeText(text, stepArgs)

    override fun swipe(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        durationMs: Double,
        stepArgs: List<String>,
    ) = backend.swipe(fromX, fromY, toX, toY, durationMs, stepArgs)

    override fun swipeTimed(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        durationMs: Double,
        edgePadding: Double,
        stepArgs: List<String>,
    ) = backend.swipeTimed(fromX, fromY, toX, toY, durationMs, edgePadding, stepArgs)

    override fun multiTouchGesture(
        fromX: Double,
        fromY: Double,
        toX: Double,
        toY: Double,
        totalDuration: Double,
        pointerHoldTime: Double,
        stepArgs: List<String>,
    ) = backend.multiTouchGesture(fromX, fromY, toX, toY, totalDuration, pointerHoldTime, stepArgs)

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
        scale: Double,
        velocity: Double,
        angle: Double,
        stepArgs: List<String>,
    ) = backend.pinch(x, y, scale, velocity, angle, stepArgs)

    override fun captureScreenshot(stepArgs: List<String>): String =
        backend.captureScreenshot(stepArgs)

    override fun captureScreenshotNamed(stepArgs: List<String>, name: String?): String =
        backend.captureScreenshotNamed(stepArgs, name)

    override fun dismissKeyboard(stepArgs: List<String>) =
        backend.dismissKeyboard(stepArgs)

    override fun setClipboard(text: String, stepArgs: List<String>) =
        backend.setClipboard(text, stepArgs)

    override fun pasteText(stepArgs: List<String>) =
        backend.pasteText(stepArgs)

    override fun setEnvironment(env: Map<String, String>, stepArgs: List<String>) =
        backend.setEnvironment(env, stepArgs)

    override fun clearAppData(
        bundleId: String,
        extraLaunchArguments: List<String>,
        stepArgs: List<String>,
    ): String? = backend.clearAppData(bundleId, extraLaunchArguments, stepArgs)

    override fun appAction(
        request: String,
        env: Map<String, String>,
        timeoutMs: Long,
        stepArgs: List<String>,
    ): Map<String, String> = backend.appAction(request, env, timeoutMs, stepArgs)

    override fun setDeviceOrientation(orientation: String, stepArgs: List<String>) =
        backend.setDeviceOrientation(orientation, stepArgs)

    override fun findElement(request: IosWdaSelectorRequest, stepArgs: List<String>): FindResponse? =
        backend.findElement(request, stepArgs)

    override fun waitFor(
        request: IosWdaSelectorRequest,
        timeoutMs: Long,
        hidden: Boolean,
        stepArgs: List<String>,
    ): FindResponse? = backend.waitFor(request, timeoutMs, hidden, stepArgs)

    override fun getScreenshot(): ByteArray? = backend.getScreenshot()

    override fun getSessionId(): String? = backend.getSessionId()

    override fun getLogs(stepArgs: List<String>): List<String>? = backend.getLogs(stepArgs)

    override fun isForegroundAppIdle(quietMillis: Long, timeoutMillis: Long): IosAppIdle? =
        backend.isForegroundAppIdle(quietMillis, timeoutMillis)
}
