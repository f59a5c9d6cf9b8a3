/*
 * Probes an HTTP endpoint of the in-app SDK and turns the outcome into a ListenResult. The outcome
 * is one of three cases: no connection, no reply after connecting, or a reply carrying the status
 * code and an identity. Both isSdkReady and diagnose pass that result to
 * ProbeStateMapper.classify. The first reduces it to a readiness yes or no, and the second to a
 * message explaining an unanswered request. pingSdk probes the loopback address on a local port.
 */
package elnonix

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object SdkProbe {

    /** Yanıt gövdesinin en fazla ilk 64 KiB'ı okunur. */
    private fun readBody(connection: HttpURLConnection): String =
        connection.inputStream.use { it.readNBytes(65536) }
            .toString(Charsets.UTF_8)

    /**
     * Bağlanılamazsa [ListenResult.NothingListening], bağlandıktan sonraki bir
     * okuma hatasında [ListenResult.NoReply] döner. Kimlik önce başlıktan,
     * yoksa 2xx yanıtın gövdesinden okunur.
     */
    fun request(
        baseUrl: String,
        token: String?,
        path: String = "/status",
        connectMs: Int = 500,
        readMs: Int = 2_000,
    ): ListenResult {
        return (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).also {
            it.connectTimeout = connectMs
            it.readTimeout = readMs
            if (token != null) it.setRequestProperty("X-ElnoNix-Token", token)
        }.run {
            try {
                // The inner try catches only a failed connect. An IOException thrown later, while
                // reading the status or the body, reaches the outer catch and becomes NoReply.
                try {
                    connect()
                } catch (e: IOException) {
                    return ListenResult.NothingListening
                }
                val code = responseCode
                // The body is read only when the header gives no identity and the code is 2xx, so
                // a 404 with no header yields a Reply with a null identity.
                val identity = InAppSdkIdentity.parse(getHeaderField("X-ElnoNix-Sdk-Identity"))
                    ?: if (code in 200..299) InAppSdkIdentity.parse(readBody(this)) else null
                ListenResult.Reply(code, identity)
            } catch (e: IOException) {
                ListenResult.NoReply
            } finally {
                // Runs on every path, including the early NothingListening return.
                disconnect()
            }
        }
    }

    /**
     * READY her zaman, UNNAMED yalnız [tolerateUnnamed] açıksa hazır sayılır;
     * yoklama hata verirse NO_REPLY kabul edilir.
     */
    fun isSdkReady(baseUrl: String, token: String?, mappedBundle: String?, tolerateUnnamed: Boolean = false): Boolean =
        runCatching {
            // Exceptions other than IOException, such as a malformed URL, also end up as NO_REPLY
            // and therefore false.
            ProbeStateMapper.classify(request(baseUrl, token), mappedBundle)
        }.getOrDefault(ReadinessState.NO_REPLY).let {
            it == ReadinessState.READY ||
                (tolerateUnnamed && it == ReadinessState.UNNAMED)
        }

    /**
     * Yanıtlanmayan bir istekten sonra `/ping` ile durumu açıklayan mesaj.
     * Yoklama yapılamazsa veya durum açıklanmıyorsa `null` döner.
     */
    fun diagnose(baseUrl: String, token: String?, expectedBundle: String?): String? {
        // Uses a shorter read timeout than request's default of 2000 ms.
        val listen = runCatching { request(baseUrl, token, "/ping", connectMs = 500, readMs = 1_500) }
            .getOrNull() ?: return null
        return when (ProbeStateMapper.classify(listen, expectedBundle)) {
            ReadinessState.READY, ReadinessState.UNNAMED ->
                "App's main thread busy (MAIN_THREAD_BUSY): the SDK answers ping but not this request."
            ReadinessState.FOREIGN_APP ->
                "Another app answers on the SDK port (FOREIGN_APP): ${(listen as ListenResult.Reply).identity?.bundleId}."
            ReadinessState.NO_REPLY ->
                "The SDK answers neither this request nor ping (NO_REPLY): the app is frozen or stopping."
            ReadinessState.NOTHING_LISTENING ->
                "Nothing listens on the SDK port any more (NOTHING_LISTENING): the app stopped."
            else -> null
        }
    }
}

/**
 * Passes tolerateUnnamed as true, so an UNNAMED reply counts as ready here.
 */
fun pingSdk(localPort: Int, bundleId: String, sdkToken: String?): Boolean =
    SdkProbe.isSdkReady("http://127.0.0.1:$localPort", sdkToken, bundleId, true)
