package elnonix

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-app SDK yanıt vermediğinde oturumu WDA runner'ına (Driver) geçirir.
 * Geçiş oturum başına bir kez raporlanır; sonrasında her çağrı doğrudan
 * geri dönüşü onaylar.
 */
class InAppSdkAutoFallback(
    private val setting: Setting,
    private val deviceName: String,
    private val store: SdkPairingRegistry = SdkPairingRegistry.instance,
    /** Kayıtta bundle id'nin yanına yazılan değeri üretir. */
    private val mapper: (String) -> String? = { null },
    /** Uygulamanın in-app SDK'sını yoklar; şu an yanıt vermiyorsa true döner. */
    private val checker: (String) -> Boolean = { false },
    private val reporter: (message: String) -> Unit = {},
) {
    /** `enabled` kapalıysa geri dönüş hiç yapılmaz; [remedy] uyarının sonuna eklenen öneridir. */
    data class Setting(
        val enabled: Boolean,
        val remedy: String =
            "Add the Dev Scenario SDK to the app, or choose Driver in Settings › Driver to skip this check.",
    ) {
        companion object {
            val DISABLED = Setting(enabled = false)

            /** Auto fallback on: a session whose in-app SDK doesn't answer moves to the Driver. */
            val default = Setting(enabled = true)
        }
    }

    // Set once and never cleared, so after the first report every resolve call returns true
    // without probing or touching the store.
    private val reported = AtomicBoolean(false)

    /** Geri dönüş bu oturumda raporlandı mı. */
    val isReported: Boolean get() = reported.get()

    /**
     * Bu cihazda bu uygulama için daha önceki bir yanıtsızlık kaydı varsa
     * geri dönüşü yeniden yoklamadan uygular.
     */
    fun resolveCached(bundleId: String, answersNow: () -> Boolean): Boolean {
        if (!setting.enabled) return false
        // Once reported, this returns before the store lookup and the live probe.
        if (isReported) return true

        // Kayıt yoksa bu yol karar vermez.
        if (!store.verify(deviceName, bundleId) { mapper(bundleId) }) return false
        // Yoklama true dönerse kayıt düşürülür ve geri dönülmez; hata false sayılır.
        if (runCatching(answersNow).getOrDefault(false)) {
            // The app answers now, so the stale record is dropped and the next session probes
            // normally again.
            store.unregister(deviceName, bundleId)
            return false
        }

        reportFallback(
            bundleId,
            "it didn't answer when this app was run earlier (a reinstall or a Dev Scenario restart checks again)",
        )
        return true
    }

    /**
     * Uygulamayı [checker] ile yoklar ve sonucu [resolveWith]'e verir;
     * yoklama hata verirse yanıtsızlık kaydedilmez.
     */
    fun resolve(bundleId: String, remedy: String): Boolean {
        if (!setting.enabled) return false
        if (isReported) return true
        // A throwing checker counts as responsive, so nothing is registered, but resolveWith still
        // reports and returns true.
        val unresponsive = runCatching { checker(bundleId) }.getOrDefault(false)
        return resolveWith(bundleId, remedy, unresponsive)
    }

    /**
     * Yoklamayı kendisi yapan çağıranlar için. Uygulama yanıt vermediyse
     * kaydedilir; geri dönüş her durumda raporlanır.
     */
    fun resolveWith(bundleId: String?, remedy: String, unresponsive: Boolean): Boolean {
        if (!setting.enabled) return false
        // A null bundle id is reported but never registered, so resolveCached cannot pick it up
        // later.
        if (unresponsive && bundleId != null) {
            // A throwing mapper stores null instead of aborting the registration.
            store.register(deviceName, bundleId, runCatching { mapper(bundleId) }.getOrNull())
        }
        reportFallback(bundleId, remedy)
        return true
    }

    /** Kayıtları elle sıfırlar. */
    fun forget(bundleId: String) = store.unregister(deviceName, bundleId)
    fun forgetAll() = store.unregisterAll(deviceName)

    private fun reportFallback(bundleId: String?, reason: String) {
        // compareAndSet lets only the first caller, across threads, log and notify the reporter;
        // later calls return silently.
        if (!reported.compareAndSet(false, true)) return
        val subject = bundleId ?: "the app"
        AppLogger.w(
            "InAppSdkAutoFallback",
            "In-app SDK of $subject on $deviceName didn't answer ($reason); " +
                "the session continues on the WDA runner",
        )
        // The suffix is always setting.remedy; the text passed here as reason is shown after
        // "Reason:".
        reporter(buildWarning(subject, reason, setting.remedy))
    }

    companion object {
        fun buildWarning(subject: String, reason: String, remedy: String): String {
            // Sebep olarak yalnız ilk satır kullanılır.
            return buildString {
                append("⚠️ The in-app SDK in ")
                append(subject)
                append(" didn't answer, so this run uses the XCUITest runner (Driver) instead (slower), because Auto fallback is on (off: steps fail instead). ")
                append(remedy)
                append(" Reason: ")
                // For example, "timeout\nstack" gives "Reason: timeout", and an empty reason
                // leaves nothing after "Reason: ".
                append(reason.lineSequence().first())
            }
        }
    }
}
