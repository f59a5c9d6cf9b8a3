package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import java.io.File
import java.util.Locale
import kotlin.time.Duration.Companion.milliseconds

/**
 * Device-facing steps for the iOS platform: appearance, the fingerprint trigger, GPS, permissions,
 * orientation, system properties, app actions, shell commands, the unified log, media, contacts
 * and URLs.
 *
 * System properties and app actions need the in-app SDK driver; orientation needs the XCUITest
 * runner. Steps that can't run in the current setup fail with a message naming the cause.
 */
internal class IosDeviceActions(
    private val session: SessionContext,
    private val commands: CommandRunner,
    /** True when the in-app SDK driver is in use; app-internal steps need it. */
    private val inAppSdkAvailable: () -> Boolean,
    private val physicalDevice: Boolean,
    /** True when an Auto session fell back to the XCUITest runner; app-internal steps then fail with a fallback message instead of the Driver-settings hint. */
    private val autoFallbackActive: () -> Boolean,
    /** Called after a URL was handed to `openUrl`. */
    private val onUrlOpened: () -> Unit,
) {
    /**
     * The device ID is read from the session on every access, so each command targets the
     * session's current device.
     */
    private val udid: String get() = session.deviceId

    fun performAction(action: String, arguments: Map<String, String>) {
        when (action) {
            "darkMode" -> commands.execute("ui", udid, "appearance", "dark")
            "lightMode" -> commands.execute("ui", udid, "appearance", "light")
            "fingerprint" -> triggerFingerprint(arguments)
            in simulatorUnsupportedActions -> unsupportedCommand(
                "iOS has no airplane mode or Wi-Fi switch for tests. Fail the app's requests with a network mock (a mock group, or --with-mocks in the CLI), or guard the step with if (platform == android) { … }.",
            )
            else -> unsupportedCommand("iOS device action '$action' is not supported")
        }
    }

    /** Simulates a Face ID / Touch ID match, or a mismatch when `match` is "false". Simulators only. */
    private fun triggerFingerprint(arguments: Map<String, String>) {
        if (physicalDevice) {
            unsupportedCommand("fingerprint can't simulate Face ID / Touch ID on a physical iOS device; run the flow on a simulator.")
        }
        // Only "false", trimmed and in any case, gives a mismatch. A missing or any other value
        // gives a match.
        val verdict = if (arguments["match"]?.trim().equals("false", ignoreCase = true)) "nomatch" else "match"
        // Sends the verdict to every simulated biometric kind.
        for (tag in biometricTargets) {
            // This posts, for example, com.apple.BiometricKit_Sim.pearl.match, then the same
            // verdict for fingerTouch.
            commands.execute("spawn", udid, "notifyutil", "-p", "com.apple.BiometricKit_Sim.$tag.$verdict")
        }
    }

    fun setLocation(latitude: Double, longitude: Double) {
        // The coordinates go as one argument, e.g. "52.52,13.405". Double's string form always
        // uses a dot as the decimal separator.
        commands.execute("location", udid, "set", "$latitude,$longitude")
    }

    fun setPermissions(appId: String, permissions: Map<String, PermissionAction>) {
        // Arguments are validated before the physical-device check, so bad input is reported
        // first.
        appId.requireNonBlankAppId()
        require(permissions.isNotEmpty()) { "permissions command requires at least one permission action" }
        // A physical device can't have permissions set; point to answering the system alert instead.
        if (physicalDevice) {
            unsupportedCommand(
                "setPermissions can't set permissions on a physical iPhone: nothing changed. " +
                    "Answer the system alert with a tap step instead, e.g. tap(\"Allow\") or " +
                    "tap(\"Don't Allow\"), or run the flow on a simulator.",
            )
        }
        val unsupported = mutableListOf<String>()
        // Entries are applied in map order as they are met. An unknown name doesn't stop the
        // entries after it.
        permissions.forEach { (name, action) ->
            val service = serviceName(name)
            // Null means no alias after normalization. "Location-Always" and "location always"
            // both look up "locationalways".
            if (service == null) {
                unsupported += name
            } else {
                commands.execute("privacy", udid, permissionVerb(action), service, appId)
            }
        }
        if (unsupported.isNotEmpty()) {
            // The supported entries were already applied above; report what the simulator can't set.
            throw E2eUnsupportedCommandException(unsupportedPermissionsMessage(unsupported))
        }
    }

    fun setOrientation(orientation: String) {
        // Input is matched trimmed and lowercased, so " Portrait " works. "landscape" maps only to
        // landscapeLeft.
        val mode = when (orientation.lowercase().trim()) {
            "portrait" -> "portrait"
            "landscape" -> "landscapeLeft"
            else -> throw E2eExecutionException("Unknown orientation: '$orientation'. Use 'portrait' or 'landscape'.")
        }
        // Rotation runs on the XCUITest runner only; with the in-app SDK driver this fails here.
        if (inAppSdkAvailable()) {
            unsupportedCommand(
                "setDeviceOrientation needs the XCUITest runner on iOS: the in-app SDK cannot " +
                    "rotate the device. Switch the iOS driver mode to the XCUITest runner for this flow.",
            )
        }
        session.startApp()
        session.driver.setDeviceOrientation(mode, session.logs)
    }

    /** Applies the values through the in-app SDK. No-op for an empty map. */
    fun setSystemProperties(values: Map<String, String>) {
        // This returns before the driver check, so an empty map succeeds even without the in-app
        // SDK.
        if (values.isEmpty()) return
        if (!inAppSdkAvailable()) {
            // The Auto-fallback wording wins while fallback is active. Otherwise the
            // Driver-settings hint is used.
            val message = fallbackMessage("setSystemProperty", "The values were not applied.")
                ?: "setSystemProperty needs the in-app SDK driver (the app links ElnoNixAppInstrumentation and Driver settings select the in-app SDK); the XCUITest runner runs outside the app process. The values were not applied."
            unsupportedCommand(message)
        }
        session.startApp()
        session.driver.setSystemProperties(values, session.logs)
    }

    /** Runs an app-registered action through the in-app SDK. */
    fun runAppAction(action: String, arguments: Map<String, String>, timeoutMillis: Long): Map<String, String> {
        if (!inAppSdkAvailable()) {
            val message = fallbackMessage("appAction", "The XCUITest runner can't run app code.")
                ?: "appAction needs the in-app SDK driver (the app links ElnoNixAppInstrumentation and Driver settings select the in-app SDK); the XCUITest runner can't run app code."
            unsupportedCommand(message)
        }
        session.startApp()
        return try {
            session.driver.appAction(action, arguments, timeoutMillis, session.logs)
        } catch (error: E2eExecutionException) {
            // An SDK without app action support answers 404.
            if (error.message?.contains("(404)") == true) {
                unsupportedCommand("appAction needs an in-app SDK that supports app actions (ElnoNixAppInstrumentation.registerAction)")
            }
            // Any other execution error propagates unchanged.
            throw error
        }
    }

    /**
     * The message for a session that fell back to the XCUITest runner (Auto fallback), else null
     * (caller keeps its own message).
     */
    private fun fallbackMessage(feature: String, consequence: String): String? =
        if (!autoFallbackActive()) null
        else "$feature needs the in-app SDK, but the app's SDK didn't answer, so this session moved to the " +
            "XCUITest runner (Auto fallback). $consequence"

    fun runShell(command: String, rewrite: (String) -> String): String {
        require(command.isNotBlank()) { "shell command must not be blank" }
        // Quoted spans become single arguments without their quotes, so `ls "My Files" 'a b'`
        // gives ls, My Files, a b. A bare "" yields an empty argument, and there are no backslash
        // escapes.
        val arguments = SimctlCommandGuard.prepareCommand(tokenize(command), udid, rewrite)
        return commands.execute(*arguments.toTypedArray())
    }

    /** Reads the unified log since [start], narrowed by [predicate]. Simulators only. */
    fun readUnifiedLog(start: String, predicate: String): String {
        if (physicalDevice) unsupportedCommand("the unified log can only be read on a simulator")
        return commands.execute("spawn", udid, "log", "show", "--style", "compact", "--start", start, "--predicate", predicate)
    }

    /** Adds a media file (photo or video) to the device's Photos library through `simctl addmedia`. */
    fun addMedia(path: String) {
        require(path.isNotBlank()) { "Media path must not be blank" }
        commands.execute("addmedia", udid, path)
    }

    /**
     * Inserts [contact] into the simulator's contacts, imported as a vCard through the same
     * `addmedia` path a photo uses. Simulators only.
     */
    fun addContact(contact: Contact) {
        if (physicalDevice) {
            unsupportedCommand("addContact works on iOS simulators only, not on a physical device")
        }
        // The vCard goes to a temp file because addmedia takes a path.
        val vcard = File.createTempFile("elnonix-contact", ".vcf")
        try {
            vcard.writeText(toVCard(contact))
            commands.execute("addmedia", udid, vcard.absolutePath)
        } finally {
            // The file is deleted only after execute returns, and also when writing it or the
            // import throws.
            vcard.delete()
        }
    }

    fun openUrl(url: String) {
        require(url.isNotBlank()) { "URL must not be blank" }
        commands.execute("openurl", udid, url)
        // This is called only after openurl returns normally, so a failing command skips it.
        onUrlOpened()
    }

    /** Opens [transform] of [url] through `openurl` and returns the URL opened. */
    fun openLink(url: String, transform: (String) -> String): String = transform(url).also { openUrl(it) }

    /** Opens [url] in [appId]: launches the app with the URL as its argument. Returns the URL. */
    fun openLinkIn(url: String, appId: String): String {
        require(url.isNotBlank()) { "URL must not be blank" }
        appId.requireNonBlankAppId()
        // The URL is passed as the app's launch argument, not through openurl.
        commands.execute("launch", udid, appId, url)
        onUrlOpened()
        return url
    }

    /** Writes [values] into [appId]'s user defaults (`spawn … defaults write`), as strings. */
    fun writeDefaults(appId: String, values: Map<String, String>) {
        appId.requireNonBlankAppId()
        // There is one defaults write per key, in map order. A failure stops the loop with earlier
        // keys already written, and an empty map writes nothing.
        values.forEach { (key, value) ->
            commands.execute("spawn", udid, "defaults", "write", appId, key, value)
        }
    }

    /**
     * Reads the keys of [defaults] from [appId]'s user defaults (`spawn … defaults read`), each within
     * [timeoutMs]; a key that isn't set reads as its value in [defaults].
     */
    fun readDefaults(appId: String, defaults: Map<String, String>, timeoutMs: Long): Map<String, String> {
        appId.requireNonBlankAppId()
        // Each key is a separate call with its own timeout. Only IllegalStateException falls back;
        // other exceptions propagate.
        return defaults.mapValues { (key, fallback) ->
            try {
                // trim drops the trailing newline of the printed value.
                commands.execute(timeoutMs.milliseconds, "spawn", udid, "defaults", "read", appId, key).trim()
            } catch (e: IllegalStateException) {
                // `defaults read` fails for a key that isn't set.
                fallback
            }
        }
    }

    /**
     * Sets the region and language to [locale] (`de_DE` or `de-DE`) in the global defaults; apps
     * launched afterwards use it.
     */
    fun setLocale(locale: String) {
        require(locale.isNotBlank()) { "locale must not be blank" }
        // "de-DE" gives AppleLocale de_DE and AppleLanguages (de-DE), and surrounding whitespace
        // is trimmed.
        val region = locale.trim().replace('-', '_')
        commands.execute("spawn", udid, "defaults", "write", GLOBAL_DOMAIN, "AppleLocale", region)
        // The language list takes the hyphen form, and -array replaces the whole list with this
        // single entry.
        commands.execute("spawn", udid, "defaults", "write", GLOBAL_DOMAIN, "AppleLanguages", "-array", region.replace('_', '-'))
    }

    /** Resets every permission of [appId] (`privacy reset all`), so the app asks again. */
    fun resetPermissions(appId: String) {
        appId.requireNonBlankAppId()
        commands.execute("privacy", udid, "reset", "all", appId)
    }

    /** Maps a permission name onto a simctl `privacy` service name, or null when there is none. */
    private fun serviceName(name: String): String? =
        NameData.INSTANCE.permissionAliases[name.filter { it.isLetterOrDigit() }.lowercase(Locale.ROOT)]

    private fun unsupportedPermissionsMessage(unsupported: List<String>): String {
        val names = unsupported.joinToString { "'$it'" }
        // The pronoun is "it" for one unsupported name and "them" for two or more.
        val verb = if (unsupported.size == 1) "it" else "them"
        // The hint lists every alias key, so it names each normalized form the lookup accepts.
        return "iOS simulators can't set $names (simctl privacy has no such service): nothing changed for $verb. " +
            "Answer the system alert with a tap step instead, e.g. tap(\"Allow\") or " +
            "tap(\"Don't Allow\"). Simulators can set: ${NameData.INSTANCE.permissionAliases.keys.joinToString()}."
    }

    /**
     * The when is exhaustive over PermissionAction, so a new value fails to compile until it is
     * mapped here.
     */
    private fun permissionVerb(action: PermissionAction): String = when (action) {
        PermissionAction.GRANT -> "grant"
        PermissionAction.REVOKE -> "revoke"
    }

    /** Splits a shell line into arguments, honouring double and single quotes. */
    private fun tokenize(line: String): List<String> =
        Regex("\"([^\"]*)\"|'([^']*)'|(\\S+)").findAll(line).map { match ->
            match.groupValues[1].ifEmpty { match.groupValues[2].ifEmpty { match.groupValues[3] } }
        }.toList()

    private companion object {
        // Network toggles iOS can't switch; these steps get guidance instead of the generic message.
        val simulatorUnsupportedActions = setOf("airplaneOn", "airplaneOff", "wifiOn", "wifiOff")

        // Simulated biometric kinds notified by the fingerprint action.
        val biometricTargets = listOf("pearl", "fingerTouch")

        // The defaults domain every app reads its region and languages from.
        const val GLOBAL_DOMAIN = "NSGlobalDomain"
    }
}
