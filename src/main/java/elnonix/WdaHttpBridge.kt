package elnonix

import elnonix.ElementJsonCodec.toJsonArray
import elnonix.ElementJsonCodec.toJsonNumber
import elnonix.ElementJsonCodec.toJsonObject
import elnonix.ElementJsonCodec.toJsonSelector
import elnonix.ElementJsonCodec.toJsonString
import elnonix.JsonFields.int
import elnonix.JsonFields.stringOrNull
import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.storage.AppLogger
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class WdaHttpBridge(
    baseUrlProvider: () -> String = { "http://localhost:22087" },
    connectTimeoutMs: Int = 2000,
    readTimeoutMs: Int = 5000,
    onError: ((Exception) -> Unit)? = null,
    timings: ((String, Long) -> Unit)? = null,
    deviceUdid: String = "booted",
    wdaUdid: String? = null,
    clientConfig: ClientConfig? = null,
    private val verbose: Boolean = true,
    onIdentity: ((InAppSdkIdentity) -> Unit)? = null,
    diagnosticProvider: (() -> String?)? = null,
) : IosBridge {

    private val maxWaitMs = readTimeoutMs

    private val client = WdaHttpClient(
        baseUrlProvider = baseUrlProvider,
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        onError = onError,
        timings = timings,
        udid = wdaUdid,
        gateFactory = { WdaGateRegistry.getOrCreate(deviceUdid) },
        clientConfig = clientConfig,
        onIdentity = onIdentity?.let { callback -> { json: String -> InAppSdkIdentity.parse(json)?.let(callback); Unit } },
        diagnosticProvider = diagnosticProvider,
    )

    override fun setLogSink(listener: AccessibilityListener) {
        client.timings = listener
    }

    override fun tap(x: Double, y: Double, appIds: List<String>) {
        val appIdsJson = appIds.toJsonArray()
        val data = client.postJson("/touch", """{"appIds":$appIdsJson,"x":${x.toJsonNumber()},"y":${y.toJsonNumber()}}""")
        applyTransitionWait(data)
    }

    override fun longPress(x: Double, y: Double, durationSeconds: Double, appIds: List<String>) {
        val appIdsJson = appIds.toJsonArray()
        val data = client.postJson(
            "/touch",
            """{"appIds":$appIdsJson,"x":${x.toJsonNumber()},"y":${y.toJsonNumber()},"duration":${durationSeconds.toJsonNumber()}}""",
            timeoutMs = (durationSeconds * 1000).toLong().plus(5000).takeIf { it > maxWaitMs }?.toInt()
        )
        applyTransitionWait(data)
    }

    /**
     * Tap that carries the expected element along; logs when the element had moved
     * and returns the SDK's interception result.
     */
    override fun tapExpecting(
        x: Double,
        y: Double,
        expect: IosWdaSelectorRequest,
        appIds: List<String>
    ): ActionResult {
        val expectJson = ""","expect":${toExpectationJson(expect)}"""
        val data = client.postJson(
            "/touch",
            """{"appIds":${appIds.toJsonArray()},"x":${x.toJsonNumber()},"y":${y.toJsonNumber()}$expectJson}"""
        )
        applyTransitionWait(data)
        PromptResponseParser.parseMovedTo(data)?.let {
            AppLogger.i("WdaHttpBridge", "tap at $x,$y went to $it: its element had moved")
        }
        return PromptResponseParser.parseInterception(data)
    }

    override fun tapForDurationExpecting(
        x: Double,
        y: Double,
        durationSeconds: Double,
        expect: IosWdaSelectorRequest,
        appIds: List<String>
    ): ActionResult {
        val expectJson = ""","expect":${toExpectationJson(expect)}"""
        val data = client.postJson(
            "/touch",
            """{"appIds":${appIds.toJsonArray()},"x":${x.toJsonNumber()},"y":${y.toJsonNumber()},"duration":${durationSeconds.toJsonNumber()}$expectJson}""",
            timeoutMs = (durationSeconds * 1000).toLong().plus(5000).takeIf { it > maxWaitMs }?.toInt()
        )
        applyTransitionWait(data)
        return PromptResponseParser.parseInterception(data)
    }

    private fun toExpectationJson(expect: IosWdaSelectorRequest): String = expect.toJsonSelector(emptyList())

    override fun dismissDialog(x: Double, y: Double, appIds: List<String>): IosDialogDismissal =
        try {
            val data = client.postJson(
                "/dismissInterruptingDialog",
                """{"appIds":${appIds.toJsonArray()},"x":${x.toJsonNumber()},"y":${y.toJsonNumber()}}"""
            )
            PromptResponseParser.parseDismissal(data)
        } catch (e: Exception) {
            AppLogger.w("WdaHttpBridge", "POST /dismissInterruptingDialog failed: ${e::class.simpleName}: ${e.message}")
            IosDialogDismissal(dismissed = false, reason = "the in-app SDK didn't dismiss it (${e.message})")
        }

    override fun typeText(text: String, appIds: List<String>) {
        val appIdsJson = appIds.toJsonArray()
        client.postJson("/inputText", """{"appIds":$appIdsJson,"text":${text.toJsonString()}}""")
    }

    override fun swipe(
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
        durationSeconds: Double,
        appIds: List<String>
    ) = swipeTimed(startX, startY, endX, endY, durationSeconds, 0.0, appIds)

    override fun swipeTimed(
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
        durationSeconds: Double,
        holdSeconds: Double,
        appIds: List<String>
    ) {
        val appIdsJson = appIds.toJsonArray()
        // holdDuration is only sent when a hold was asked for.
        val hold = if (holdSeconds > 0.0) ""","holdDuration":${holdSeconds.toJsonNumber()}""" else ""
        val data = client.postJson(
            path = "/swipe",
            jsonBody = """{"appIds":$appIdsJson,"startX":${startX.toJsonNumber()},"startY":${startY.toJsonNumber()},"endX":${endX.toJsonNumber()},"endY":${endY.toJsonNumber()},"duration":${durationSeconds.toJsonNumber()}$hold}""",
            timeoutMs = ((durationSeconds + holdSeconds) * 1000).toLong().plus(5000).takeIf { it > maxWaitMs }?.toInt()
        )
        applyTransitionWait(data)
    }

    // Routed through dragAndDrop with the default move and press settings.
    override fun multiTouchGesture(
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
        pressSeconds: Double,
        holdSeconds: Double,
        appIds: List<String>,
    ) = dragAndDrop(startX, startY, endX, endY, IosDragRequest(pressSeconds = pressSeconds, holdSeconds = holdSeconds), appIds)

    /** `/dragAndDrop`: press, hold, move, lift. The read timeout covers the whole gesture. */
    override fun dragAndDrop(
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
        request: IosDragRequest,
        appIds: List<String>,
    ) {
        val moveJson = request.moveSeconds?.let { ""","moveDuration":${it.toJsonNumber()}""" } ?: ""
        val pressJson = if (request.isLongPress) ""","longPress":true""" else ""
        val data = client.postJson(
            "/dragAndDrop",
            """{"appIds":${appIds.toJsonArray()},"startX":${startX.toJsonNumber()},"startY":${startY.toJsonNumber()},"endX":${endX.toJsonNumber()},"endY":${endY.toJsonNumber()},"pressDuration":${request.pressSeconds.toJsonNumber()},"holdDuration":${request.holdSeconds.toJsonNumber()}$moveJson$pressJson}""",
            timeoutMs = ((request.pressSeconds + request.holdSeconds + (request.moveSeconds ?: 0.0)
                + java.lang.Math.hypot(endX - startX, endY - startY) / 250.0) * 1000).toLong()
                .plus(5000).takeIf { it > maxWaitMs }?.toInt(),
        )
        applyTransitionWait(data)
        // Record the press time the SDK reports for the drag.
        JsonFields.parseJsonObject(data)?.let { obj ->
            obj.int("dragPressMs")?.let { pressMs -> client.timings?.recordTiming("sdkDragPressMs", pressMs) }
        }
    }

    override fun pinch(
        x: Double,
        y: Double,
        fromDistance: Double,
        toDistance: Double,
        durationSeconds: Double,
        appIds: List<String>
    ) {
        // A 404 means the app's in-app SDK predates two-finger gestures —
        // name the fix instead of surfacing a bare HTTP code.
        val data = try {
            client.postJson(
                "/pinch",
                """{"appIds":${appIds.toJsonArray()},"x":${x.toJsonNumber()},"y":${y.toJsonNumber()},"from":${fromDistance.toJsonNumber()},"to":${toDistance.toJsonNumber()},"duration":${durationSeconds.toJsonNumber()}}""",
                timeoutMs = (durationSeconds * 1000).toLong().plus(5000).takeIf { it > maxWaitMs }?.toInt()
            )
        } catch (e: E2eExecutionException) {
            if (e.message.orEmpty().contains("(404)")) {
                throw AssertionError(
                    "pinch: the app's in-app SDK is too old for two-finger gestures; " +
                            "update ElnoNixAppInstrumentation",
                    e
                )
            }
            throw e
        }
        applyTransitionWait(data)
    }

    override fun captureScreenshot(appIds: List<String>): String = captureScreenshotNamed(appIds, null)

    /** View-hierarchy request; a non-null `name` is sent along as `tok`. */
    override fun captureScreenshotNamed(appIds: List<String>, name: String?): String {
        val appIdsJson = appIds.toJsonArray()
        val tokenJson = if (name != null) ""","tok":${name.toJsonString()}""" else ""
        return client.postJson(
            path = "/viewHierarchy",
            jsonBody = """{"appIds":$appIdsJson,"excludeKeyboardElements":false$tokenJson}""",
            verbose = verbose,
        )
    }

    override fun dismissKeyboard(appIds: List<String>) {
        val appIdsJson = appIds.toJsonArray()
        client.postJson("/dismissKeyboard", """{"appIds":$appIdsJson}""")
    }

    override fun setClipboard(text: String, appIds: List<String>) {
        val appIdsJson = appIds.toJsonArray()
        client.postJson("/clipboard", """{"appIds":$appIdsJson,"text":${text.toJsonString()}}""")
    }

    override fun pasteText(appIds: List<String>) {
        val appIdsJson = appIds.toJsonArray()
        client.postJson("/paste", """{"appIds":$appIdsJson}""")
    }

    override fun setDeviceOrientation(orientation: String, appIds: List<String>) {
        val appIdsJson = appIds.toJsonArray()
        client.postJson("/orientation", """{"appIds":$appIdsJson,"orientation":${orientation.toJsonString()}}""")
    }

    override fun setEnvironment(environment: Map<String, String>, appIds: List<String>) {
        val appIdsJson = appIds.toJsonArray()
        client.postJson("/setSystemProperty", """{"appIds":$appIdsJson,"properties":${environment.toJsonObject()}}""")
    }

    override fun clearAppData(appId: String, keepCookies: List<String>, appIds: List<String>): String? {
        val appIdsJson = appIds.toJsonArray()
        val keepJson = keepCookies.toJsonArray()
        // Clearing data can take long, so the request gets its own 60 s read timeout.
        val response = client.postJson(
            "/clearData",
            """{"appId":${appId.toJsonString()},"appIds":$appIdsJson,"keep":$keepJson}""",
            timeoutMs = 60_000,
        )
        return JsonFields.parseJsonObject(response)?.stringOrNull("firstFailure")?.takeIf { it.isNotBlank() && it != "null" }
    }

    override fun appAction(appId: String, env: Map<String, String>, windowMs: Long, appIds: List<String>): Map<String, String> {
        val data = client.postJson(
            "/appAction",
            RequestJson.buildRequestBody(appId, env, windowMs, appIds),
            timeoutMs = (windowMs + 2000L).toInt(),
        )
        return RequestJson.parseValues(data)
    }

    override fun getScreenshot(): ByteArray? {
        return runCatching {
            client.getJson("/screenshot", 15000)?.let { data ->
                val element = Json.parseToJsonElement(data)
                val value = (element as? JsonObject)?.get("png")
                    ?: (element as? JsonObject)?.get("value")
                val base64 = (value as? JsonPrimitive)?.content
                base64?.let { Base64.getMimeDecoder().decode(it) }
            }
        }.getOrNull()
    }

    override fun getSessionId(): String? {
        return try {
            client.getJson("/status", 3000)
        } catch (e: Exception) {
            AppLogger.w("WdaHttpBridge", "GET /status failed: ${e::class.simpleName}: ${e.message}")
            null
        }
    }

    override fun getLogs(appIds: List<String>): List<String> {
        val appIdsJson = appIds.toJsonArray()
        val data = client.postJson("/foreignContent", """{"appIds":$appIdsJson}""")
        return ElementJsonCodec.parseForeignContent(data)
    }

    override fun getWindowSize(quietMs: Long, timeoutMs: Long): IosAppIdle? =
        try {
            val data = client.postJson(
                "/idleWait",
                """{"quietMs":$quietMs,"timeoutMs":$timeoutMs}""",
                timeoutMs = (timeoutMs + 2000L).toInt(),
            )
            IdleWaitParser.parseDeviceState(data)
        } catch (e: Exception) {
            AppLogger.d("WdaHttpBridge", "POST /idleWait unavailable: ${e::class.simpleName}: ${e.message}")
            null
        }

    override fun findElement(
        selector: IosWdaSelectorRequest,
        appIds: List<String>
    ): FindResponse? {
        // hasChildOf selectors are not sent; the caller gets null.
        if (selector.isHasChildOf) return null
        val selectorJson = selector.toJsonSelector(appIds)
        return runCatching {
            ElementJsonCodec.parseResult(client.postJson("/findElement", selectorJson))
        }.getOrNull()
    }

    override fun waitFor(
        selector: IosWdaSelectorRequest,
        timeoutMs: Long,
        readiness: Boolean,
        appIds: List<String>
    ): FindResponse? {
        // As in findElement, hasChildOf selectors are not sent.
        if (selector.isHasChildOf) return null
        val selectorJson = selector.toJsonSelector(appIds, timeoutMs, readiness)
        return runCatching {
            // read timeout needs to accommodate the poll
            ElementJsonCodec.parseResult(
                client.postJson(
                    path = "/waitFor",
                    jsonBody = selectorJson,
                    timeoutMs = (timeoutMs + 2000L).toInt()
                )
            )
        }.getOrNull()
    }

    /**
     * Records a positive `transitionWaitMs` from an interaction response with the
     * client's timing listener.
     */
    private fun applyTransitionWait(data: String) {
        JsonFields.parseJsonObject(data)?.let { obj ->
            obj.int("transitionWaitMs")?.let { waitMs ->
                if (waitMs > 0) {
                    client.timings?.recordTiming("sdkTransitionWaitMs", waitMs)
                }
            }
        }
    }

    private companion object
}
