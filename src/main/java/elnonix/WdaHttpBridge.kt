/*
 * Implements IosBridge over HTTP by turning each device action into a JSON request to an in-app
 * SDK endpoint, all sent through one WdaHttpClient. Request bodies are built as string templates,
 * and each value is escaped through ElementJsonCodec helpers. Gesture calls lengthen the read
 * timeout to fit the gesture's own length. Interaction responses go through applyTransitionWait,
 * which records the wait the SDK reports on whatever timing listener the client holds, such as one
 * set by attachTimings. Selector lookups, screenshots, status and idle checks turn failures into
 * null, while most other calls let client errors reach the caller.
 */
package elnonix

import elnonix.ElementJsonCodec.toJsonArray
import elnonix.ElementJsonCodec.toJsonNumber
import elnonix.ElementJsonCodec.toJsonObject
import elnonix.ElementJsonCodec.toJsonSelector
import elnonix.ElementJsonCodec.toJsonString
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
    sdkToken: String? = null,
    clientConfig: ClientConfig? = null,
    private val allowGzip: Boolean = true,
    onIdentity: ((InAppSdkIdentity) -> Unit)? = null,
    diagnosticProvider: (() -> String?)? = null,
) : IosBridge {

    // Threshold for per-request timeouts: a gesture's computed timeout is passed only when it is
    // longer than this, otherwise null is passed and no override is given.
    private val maxWaitMs = readTimeoutMs

    // Requests are gated per device through WdaGateRegistry keyed by deviceUdid; identity JSON
    // that InAppSdkIdentity.parse can't read yields null and the callback is skipped.
    private val client = WdaHttpClient(
        baseUrlProvider = baseUrlProvider,
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        onError = onError,
        onTiming = timings,
        sdkToken = sdkToken,
        gateProvider = { WdaGateRegistry.gateFor(deviceUdid) },
        requestGate = clientConfig,
        onSdkIdentity = onIdentity?.let { callback -> { json: String -> InAppSdkIdentity.parse(json)?.let(callback); Unit } },
        diagnosticProvider = diagnosticProvider,
    )

    override fun attachTimings(timings: AccessibilityListener) {
        client.setTimings(timings)
    }

    override fun tap(x: Double, y: Double, appIds: List<String>) {
        val appIdsJson = toJsonArray(appIds)
        // Coordinates go through toJsonNumber and app ids through toJsonArray, so the body stays
        // valid JSON whatever the values.
        val data = client.postJson("/touch", """{"appIds":$appIdsJson,"x":${toJsonNumber(x)},"y":${toJsonNumber(y)}}""")
        applyTransitionWait(data)
    }

    override fun longPress(x: Double, y: Double, durationSeconds: Double, appIds: List<String>) {
        val appIdsJson = toJsonArray(appIds)
        // Timeout is the press length plus a 5 s margin: durationSeconds 2.0 gives 2000 + 5000 =
        // 7000 ms, which beats a 5000 ms maxWaitMs and is sent; durationSeconds 0 gives exactly
        // 5000, which is not greater, so null is sent.
        val data = client.postJson(
            "/touch",
            """{"appIds":$appIdsJson,"x":${toJsonNumber(x)},"y":${toJsonNumber(y)},"duration":${toJsonNumber(durationSeconds)}}""",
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
    ): ActionResult? {
        // The fragment starts with its own comma so it can be spliced straight after the y field
        // inside the same object.
        val expectJson = ""","expect":${toExpectationJson(expect)}"""
        val data = client.postJson(
            "/touch",
            """{"appIds":${toJsonArray(appIds)},"x":${toJsonNumber(x)},"y":${toJsonNumber(y)}$expectJson}"""
        )
        applyTransitionWait(data)
        // A moved-to value is only logged; the tap is not retried here.
        PromptResponseParser.parseMovedTo(data)?.let {
            AppLogger.i("WdaHttpBridge", "tap at $x,$y went to $it: its element had moved")
        }
        // Null when the response carries no interception result.
        return PromptResponseParser.parseInterception(data)
    }

    override fun tapForDurationExpecting(
        x: Double,
        y: Double,
        durationSeconds: Double,
        expect: IosWdaSelectorRequest,
        appIds: List<String>
    ): ActionResult? {
        // Same spliced expect fragment as in tapExpecting, this time after the duration field; no
        // moved-to logging is done here.
        val expectJson = ""","expect":${toExpectationJson(expect)}"""
        val data = client.postJson(
            "/touch",
            """{"appIds":${toJsonArray(appIds)},"x":${toJsonNumber(x)},"y":${toJsonNumber(y)},"duration":${toJsonNumber(durationSeconds)}$expectJson}""",
            timeoutMs = (durationSeconds * 1000).toLong().plus(5000).takeIf { it > maxWaitMs }?.toInt()
        )
        applyTransitionWait(data)
        return PromptResponseParser.parseInterception(data)
    }

    // The selector is encoded with an empty app-id list; the /touch body already carries appIds at
    // its top level.
    private fun toExpectationJson(expect: IosWdaSelectorRequest): String = toJsonSelector(expect, emptyList())

    override fun dismissDialog(x: Double, y: Double, appIds: List<String>): IosDialogDismissal =
        try {
            // Any failure here, from the network or from parsing, is turned into a non-dismissal
            // result with the exception message as the reason, so callers never see an exception
            // from this method.
            val data = client.postJson(
                "/dismissInterruptingDialog",
                """{"appIds":${toJsonArray(appIds)},"x":${toJsonNumber(x)},"y":${toJsonNumber(y)}}"""
            )
            PromptResponseParser.parseDismissal(data)
        } catch (e: Exception) {
            AppLogger.w("WdaHttpBridge", "POST /dismissInterruptingDialog failed: ${e::class.simpleName}: ${e.message}")
            IosDialogDismissal(dismissed = false, reason = "the in-app SDK didn't dismiss it (${e.message})")
        }

    override fun typeText(text: String, appIds: List<String>) {
        val appIdsJson = toJsonArray(appIds)
        client.postJson("/inputText", """{"appIds":$appIdsJson,"text":${toJsonString(text)}}""")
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
        val appIdsJson = toJsonArray(appIds)
        // holdDuration is only sent when a hold was asked for.
        val hold = if (holdSeconds > 0.0) ""","holdDuration":${toJsonNumber(holdSeconds)}""" else ""
        val data = client.postJson(
            path = "/swipe",
            jsonBody = """{"appIds":$appIdsJson,"startX":${toJsonNumber(startX)},"startY":${toJsonNumber(startY)},"endX":${toJsonNumber(endX)},"endY":${toJsonNumber(endY)},"duration":${toJsonNumber(durationSeconds)}$hold}""",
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
        // moveDuration is left out when moveSeconds is null, and longPress only appears when true.
        val moveJson = request.moveSeconds?.let { ""","moveDuration":${toJsonNumber(it)}""" } ?: ""
        val pressJson = if (request.longPress) ""","longPress":true""" else ""
        val data = client.postJson(
            "/dragAndDrop",
            """{"appIds":${toJsonArray(appIds)},"startX":${toJsonNumber(startX)},"startY":${toJsonNumber(startY)},"endX":${toJsonNumber(endX)},"endY":${toJsonNumber(endY)},"pressDuration":${toJsonNumber(request.pressSeconds)},"holdDuration":${toJsonNumber(request.holdSeconds)}$moveJson$pressJson}""",
            timeoutMs = ((request.pressSeconds + request.holdSeconds + (request.moveSeconds ?: 0.0)
                + java.lang.Math.hypot(endX - startX, endY - startY) / 250.0) * 1000).toLong()
                .plus(5000).takeIf { it > maxWaitMs }?.toInt(),
        )
        // The transition wait is recorded before the drag press time, and both go to the same
        // timing listener.
        applyTransitionWait(data)
        // Record the press time the SDK reports for the drag.
        JsonFieldReader.parseJsonObject(data)?.let { obj ->
            JsonFieldReader.getInt(obj, "dragPressMs")?.let { pressMs -> client.getTimings()?.set("sdkDragPressMs", pressMs.toLong()) }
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
                """{"appIds":${toJsonArray(appIds)},"x":${toJsonNumber(x)},"y":${toJsonNumber(y)},"from":${toJsonNumber(fromDistance)},"to":${toJsonNumber(toDistance)},"duration":${toJsonNumber(durationSeconds)}}""",
                timeoutMs = (durationSeconds * 1000).toLong().plus(5000).takeIf { it > maxWaitMs }?.toInt()
            )
        } catch (e: E2eExecutionException) {
            // Only an E2eExecutionException whose message contains "(404)" is rewritten into an
            // AssertionError that keeps the original as its cause; every other failure is rethrown
            // unchanged.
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

    // The overload without a token sends no tok field.
    override fun pageSource(appIds: List<String>): String = pageSource(appIds, null)

    /** View-hierarchy request; a non-null [token] is sent along as `tok`. */
    override fun pageSource(appIds: List<String>, token: String?): String {
        val appIdsJson = toJsonArray(appIds)
        val tokenJson = if (token != null) ""","tok":${toJsonString(token)}""" else ""
        // Keyboard elements are always requested; the gzip flag comes from the constructor, not
        // from the caller.
        return client.postJson(
            path = "/viewHierarchy",
            jsonBody = """{"appIds":$appIdsJson,"excludeKeyboardElements":false$tokenJson}""",
            allowGzip = allowGzip,
        )
    }

    override fun dismissKeyboard(appIds: List<String>) {
        val appIdsJson = toJsonArray(appIds)
        client.postJson("/dismissKeyboard", """{"appIds":$appIdsJson}""")
    }

    override fun setClipboard(text: String, appIds: List<String>) {
        val appIdsJson = toJsonArray(appIds)
        client.postJson("/clipboard", """{"appIds":$appIdsJson,"text":${toJsonString(text)}}""")
    }

    override fun pasteText(appIds: List<String>) {
        val appIdsJson = toJsonArray(appIds)
        client.postJson("/paste", """{"appIds":$appIdsJson}""")
    }

    override fun setDeviceOrientation(orientation: String, appIds: List<String>) {
        val appIdsJson = toJsonArray(appIds)
        client.postJson("/orientation", """{"appIds":$appIdsJson,"orientation":${toJsonString(orientation)}}""")
    }

    override fun setSystemProperties(properties: Map<String, String>, appIds: List<String>) {
        val appIdsJson = toJsonArray(appIds)
        client.postJson("/setSystemProperty", """{"appIds":$appIdsJson,"properties":${toJsonObject(properties)}}""")
    }

    // Only clearAppData fixes its read timeout at 60 000 ms whatever maxWaitMs is; the other
    // methods that pass one derive it from a duration or a timeout.
    override fun clearAppData(appId: String, keepFiles: List<String>, appIds: List<String>): String? {
        val appIdsJson = toJsonArray(appIds)
        val keepJson = toJsonArray(keepFiles)
        // Clearing data can take long, so the request gets its own 60 s read timeout.
        val response = client.postJson(
            "/clearData",
            """{"appId":${toJsonString(appId)},"appIds":$appIdsJson,"keep":$keepJson}""",
            timeoutMs = 60_000,
        )
        // Returns the firstFailure string, or null when the response isn't a JSON object, the
        // field is missing or blank, or it holds the literal text null.
        return JsonFieldReader.parseJsonObject(response)?.let { JsonFieldReader.getString(it, "firstFailure") }?.takeIf { it.isNotBlank() && it != "null" }
    }

    override fun appAction(action: String, arguments: Map<String, String>, timeoutMs: Long, appIds: List<String>): Map<String, String> {
        // The read timeout is the action's own timeout plus 2000 ms, so the SDK can use its full
        // budget before the HTTP read gives up.
        val data = client.postJson(
            "/appAction",
            RequestJson.buildRequestBody(action, arguments, timeoutMs, appIds),
            timeoutMs = (timeoutMs + 2000L).toInt(),
        )
        return RequestJson.parseValues(data)
    }

    override fun getScreenshot(): ByteArray? {
        // Every failure, whether a failed request, bad JSON or bad Base64, ends as null through
        // runCatching.
        return runCatching {
            client.getJson("/screenshot", 15000)?.let { data ->
                val element = Json.parseToJsonElement(data)
                // The image is read from "png" first and from "value" only when "png" is absent;
                // the MIME decoder accepts Base64 broken over several lines.
                val value = (element as? JsonObject)?.get("png")
                    ?: (element as? JsonObject)?.get("value")
                val base64 = (value as? JsonPrimitive)?.content
                base64?.let { Base64.getMimeDecoder().decode(it) }
            }
        }.getOrNull()
    }

    override fun getStatus(): String? {
        return try {
            // Uses a short 3000 ms timeout; a failure is logged as a warning and reported as null,
            // not thrown.
            client.getJson("/status", 3000)
        } catch (e: Exception) {
            AppLogger.w("WdaHttpBridge", "GET /status failed: ${e::class.simpleName}: ${e.message}")
            null
        }
    }

    override fun getForeignContent(appIds: List<String>): List<String> {
        val appIdsJson = toJsonArray(appIds)
        val data = client.postJson("/foreignContent", """{"appIds":$appIdsJson}""")
        // Parsing is left to ElementJsonCodec; errors from the request or the parse are not caught
        // here.
        return ElementJsonCodec.parseForeignContent(data)
    }

    override fun isForegroundAppIdle(quietMs: Long, timeoutMs: Long): IosAppIdle? =
        try {
            // The idle budget is sent in the body, and the read timeout adds 2000 ms on top, as
            // appAction does.
            val data = client.postJson(
                "/idleWait",
                """{"quietMs":$quietMs,"timeoutMs":$timeoutMs}""",
                timeoutMs = (timeoutMs + 2000L).toInt(),
            )
            DeviceStateParser.parseDeviceState(data)
        } catch (e: Exception) {
            AppLogger.d("WdaHttpBridge", "POST /idleWait unavailable: ${e::class.simpleName}: ${e.message}")
            null
        }

    override fun findElement(
        selector: IosWdaSelectorRequest,
        appIds: List<String>
    ): FindResponse? {
        // hasChildOf selectors are not sent; the caller gets null.
        if (selector.hasChildOf) return null
        // Unlike the expectation used for touches, this selector carries the caller's app ids.
        val selectorJson = toJsonSelector(selector, appIds)
        // runCatching makes any request or parse failure look the same as no result: both come
        // back as null.
        return runCatching {
            ElementJsonCodec.parseResult(client.postJson("/findElement", selectorJson))
        }.getOrNull()
    }

    override fun waitFor(
        selector: IosWdaSelectorRequest,
        timeoutMs: Long,
        hidden: Boolean,
        appIds: List<String>
    ): FindResponse? {
        // As in findElement, hasChildOf selectors are not sent.
        if (selector.hasChildOf) return null
        // The selector carries the wait budget and the hidden flag, so the polling happens on the
        // SDK side.
        val selectorJson = toJsonSelector(selector, appIds, timeoutMs, hidden)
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
        // A response that isn't a JSON object, a missing field or a value of zero or less records
        // nothing; with no listener on the client the value is dropped.
        JsonFieldReader.parseJsonObject(data)?.let { obj ->
            JsonFieldReader.getInt(obj, "transitionWaitMs")?.let { waitMs ->
                if (waitMs > 0) {
                    client.getTimings()?.set("sdkTransitionWaitMs", waitMs.toLong())
                }
            }
        }
    }

    private companion object
}
