package elnonix

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * The pairing token the in-app SDK and Dev Scenario share: handed to the app at launch
 * (`ELNONIX_SDK_TOKEN`) and sent with every SDK request (`X-ElnoNix-Token`).
 */
object PairingTokenService {
    private val tokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    /**
     * `ELNONIX_SDK_TOKEN` when set; otherwise a random token made once per device for this process,
     * so an app launched by an earlier process re-pairs on its next launch.
     */
    fun pairingTokenFor(udid: String): String =
        System.getenv("ELNONIX_SDK_TOKEN")?.takeIf { it.isNotBlank() }
            ?: tokens.computeIfAbsent(udid) { newToken() }

    private fun newToken(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
