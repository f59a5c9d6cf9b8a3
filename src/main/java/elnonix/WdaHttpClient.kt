/*
 * Sends JSON POST and GET requests to a driver endpoint over HttpURLConnection and adds gating,
 * timing metrics and error reporting. A call runs postJson or getJson, then runGated, which
 * applies the optional ClientConfig gate and turns WdaTransportException into
 * E2eExecutionException. Next comes execute, which dispatches through gateProvider() by
 * RequestKind and records gate-wait and HTTP times. Last is doPost or doGet, which builds the
 * connection, adds the token header and reads the response. The volatile timings sink can be
 * swapped at any time, and each request reads it once.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.iosdriver.internal.WdaTransportException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

class WdaHttpClient(
    private val baseUrlProvider: () -> String,
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int,
    private val onError: ((Exception) -> Unit)?,
    private val onTiming: ((String, Long) -> Unit)?,
    private val sdkToken: String?,
    private val gateProvider: () -> WdaGate,
    private val requestGate: ClientConfig?,
    private val onSdkIdentity: ((String) -> Unit)?,
    // Optional hint appended to the error when a dispatched request runs past its limit.
    private val diagnosticProvider: (() -> String?)?,
) {
    // Sink for per-request timing metrics; null disables recording.
    @Volatile
    private var timings: AccessibilityListener? = null

    fun getTimings(): AccessibilityListener? = timings

    fun setTimings(value: AccessibilityListener?) {
        timings = value
    }

    fun postJson(
        path: String,
        jsonBody: String,
        allowGzip: Boolean = false,
        timeoutMs: Int? = null,
    ): String {
        // The gate limit is connect plus read timeout, for example 5000 + 30000 = 35000 ms, so a
        // request counts as wedged only after both phases could have run out.
        val effectiveReadTimeout = timeoutMs ?: readTimeoutMs
        val wedgeLimitMs = connectTimeoutMs.toLong() + effectiveReadTimeout
        return runGated {
            // The read timeout applied to the connection is the Int the gate passes to work, not
            // effectiveReadTimeout itself.
            execute(path, wedgeLimitMs) { readTimeout ->
                doPost(path, jsonBody, allowGzip, readTimeout)
            }
        }
    }

    /**
     * Returns null for any non-2xx status instead of throwing, unlike postJson.
     */
    fun getJson(path: String, readTimeoutOverrideMs: Int): String? =
        runGated {
            execute(path, connectTimeoutMs.toLong() + readTimeoutOverrideMs) { readTimeout ->
                doGet(path, readTimeout)
            }
        }

    // Runs the request through the optional gate and maps transport failures onto the
    // engine's execution-failure type.
    private fun <T> runGated(block: () -> T): T {
        val gate = requestGate
        return try {
            // With no request gate configured the block runs directly.
            if (gate != null) gate.runGated(block) else block()
        } catch (e: WdaTransportException) {
            // The message falls back to fixed text when the transport exception has none.
            throw E2eExecutionException(e.message ?: "iOS driver request failed")
        }
    }

    private fun <T> execute(
        path: String,
        readTimeoutMs: Long,
        block: (Int) -> T,
    ): T {
        // A local copy keeps one request on one sink even if setTimings runs while it is in
        // flight.
        val timings = timings
        // Monotonic timestamps; dispatchedAtNanos stays 0 until the request is dispatched.
        val startedAtNanos = System.nanoTime()
        var dispatchedAtNanos = 0L
        try {
            // onStart marks the moment the gate lets the request through. Time before that is
            // queueing and time after it is the HTTP exchange.
            return gateProvider().execute(
                RequestKind.fromRequestPath(path),
                readTimeoutMs,
                onStart = { dispatchedAtNanos = System.nanoTime() },
                work = { block(it) },
            )
        } catch (e: E2eExecutionException) {
            // Attach the diagnostic hint only when the dispatched request ran for the
            // full declared limit.
            val wedged = dispatchedAtNanos != 0L &&
                System.nanoTime() - dispatchedAtNanos >= readTimeoutMs * 1_000_000L
            // A limit of 35000 ms means at least 35_000_000_000 ns since dispatch. A throwing or
            // null diagnostic is dropped, and then the original exception is rethrown unchanged.
            val diag = if (wedged) diagnosticProvider?.let { runCatching { it() }.getOrNull() } else null
            throw if (diag != null) E2eExecutionException("${e.message} $diag") else e
        } finally {
            // Runs on success and on failure, but only if the request was dispatched. Requests
            // rejected or failed inside the gate before onStart record nothing.
            if (timings != null && dispatchedAtNanos != 0L) {
                timings.add("wdaGateWaitMs", (dispatchedAtNanos - startedAtNanos) / 1_000_000)
                // round trip measured from dispatch
                val httpMs = (System.nanoTime() - dispatchedAtNanos) / 1_000_000
                timings.add("wdaHttpMs", httpMs)
                // per-command breakdown
                timings.add(metricName(path), httpMs)
            }
        }
    }

    // "/tap/element" -> "wda:tapMs", "/viewHierarchy" -> "wda:viewHierarchyMs"
    private fun metricName(path: String): String =
        "wda:" + path.substringBefore('?').trim('/').substringBefore('/') + "Ms"

    /**
     * E2eExecutionException from readResponse (401 or other non-2xx) passes through as is. Any
     * other exception, such as an I/O error or timeout, goes to failRequest. On success the
     * connection is not disconnected.
     */
    private fun doPost(path: String, body: String, allowGzip: Boolean, readTimeoutMs: Int): String {
        val bytes = body.toByteArray(Charsets.UTF_8)
        var connection = openPost(path, bytes.size, allowGzip, readTimeoutMs)
        // The clock starts after the connection object is built, and onTiming gets this duration
        // whether the request succeeds or fails, with callback exceptions swallowed.
        val requestStartedAt = System.nanoTime()
        return try {
            connection.outputStream.use { it.write(bytes) }
            readResponse(connection, path)
        } catch (e: E2eExecutionException) {
            throw e
        } catch (e: Exception) {
            failRequest(connection, e)
        } finally {
            onTiming?.let { callback ->
                val durationMs = (System.nanoTime() - requestStartedAt) / 1_000_000
                runCatching { callback(path, durationMs) }
            }
        }
    }

    /**
     * Failures from connecting or reading do not go through failRequest, so onError is not called
     * for GET requests. The connection is always disconnected.
     */
    private fun doGet(path: String, readTimeoutMs: Int): String? {
        // trimEnd keeps a single slash when the base ends in '/' and the path starts with one.
        val url = URL(baseUrlProvider().trimEnd('/') + path)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.requestMethod = "GET"
        applyToken(connection)
        return try {
            val code = connection.responseCode
            if (code in 200..299) {
                recordRouteTiming(connection)
                reportSdkIdentity(connection)
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
        } finally {
            connection.disconnect()
        }
    }

    // Keep-alive is stated explicitly so connections can be reused across calls.
    private fun openPost(
        path: String,
        contentLength: Int,
        allowGzip: Boolean,
        readTimeoutMs: Int,
    ): HttpURLConnection {
        val url = URL(baseUrlProvider().trimEnd('/') + path)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Connection", "keep-alive")
        if (allowGzip) {
            connection.setRequestProperty("Accept-Encoding", "gzip")
        }
        // Uses the UTF-8 byte count from doPost, not the string length, so multi-byte characters
        // are counted correctly.
        connection.setFixedLengthStreamingMode(contentLength)
        applyToken(connection)
        return connection
    }

    // Adds the pairing token header when one is configured.
    private fun applyToken(connection: HttpURLConnection) {
        sdkToken?.let { connection.setRequestProperty("X-ElnoNix-Token", it) }
    }

    private fun readResponse(connection: HttpURLConnection, path: String): String {
        val code = connection.responseCode
        // Checked before the general non-2xx branch so a token mismatch gets its own message.
        if (code == 401) {
            // The app is paired with a different client token.
            throw E2eExecutionException(
                "iOS in-app SDK rejected the pairing token on $path: the app is " +
                    "paired with a different token. Relaunch it once with launchApp " +
                    "to re-pair (or set ELNONIX_SDK_TOKEN to the same value for " +
                    "the app and Dev Scenario).",
            )
        }
        if (code !in 200..299) {
            // errorStream may be null. A missing or blank body falls back to the request path in
            // the message.
            val body = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            throw E2eExecutionException("iOS driver request failed ($code): ${body.ifBlank { path }}")
        }
        recordRouteTiming(connection)
        reportSdkIdentity(connection)
        // The response is decompressed only when the server labels it gzip, in any letter case.
        // Without allowGzip the header is never requested.
        val stream = if (connection.getHeaderField("Content-Encoding")?.lowercase() == "gzip") {
            GZIPInputStream(connection.inputStream)
        } else {
            connection.inputStream
        }
        // The body is decoded with the reader's default charset, while request bodies are written
        // as UTF-8.
        return stream.bufferedReader().use { it.readText() }
    }

    // The device reports its own route handling time in a response header.
    private fun recordRouteTiming(connection: HttpURLConnection) {
        // A missing or non-numeric header is ignored. This uses the current timings field, not the
        // copy execute took.
        val routeMs = connection.getHeaderField("X-Devtool-Route-Ms")?.toLongOrNull() ?: return
        timings?.set("wdaDeviceMs", routeMs)
    }

    // Passes the SDK identity header, when present, to the identity callback.
    private fun reportSdkIdentity(connection: HttpURLConnection) {
        val callback = onSdkIdentity ?: return
        val identity = connection.getHeaderField("X-ElnoNix-Sdk-Identity") ?: return
        // An exception thrown by the callback is swallowed so it cannot fail a response that
        // already succeeded.
        runCatching { callback(identity) }
    }

    // Disconnects, notifies onError and rethrows as a transport failure.
    private fun failRequest(connection: HttpURLConnection, e: Exception): Nothing {
        // Errors from disconnect and from onError are swallowed so the WdaTransportException is
        // always thrown. Its message falls back to the exception's class name.
        runCatching { connection.disconnect() }
        onError?.let { callback -> runCatching { callback(e) } }
        throw WdaTransportException("iOS driver request failed: ${e.message ?: e::class.simpleName}", e)
    }

    private companion object
}
