/*
 * Turns text-entry commands into driver calls, with session.logs passed along to each one. Every
 * driver use is preceded by session.startApp(), either directly or through typeText or
 * deleteChars. Random input is built locally and typed as plain text. Named keys become typed
 * control characters, keyboard dismissal or a back navigation. waitForApp is the only method that
 * changes shared state: it sets the bridge's foreground app id.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import kotlin.random.Random

// Special keys are typed as raw characters: `\n` for Return, `\t` for Tab and `\b` for Backspace.
internal class KeyboardInput(
    private val session: SessionContext,
    private val deviceControl: IosGestures,
) {

    private val driver: IosBridge get() = session.driver

    fun typeText(text: String) {
        session.startApp()
        driver.typeText(text, session.logs)
    }

    /**
     * A count of zero or less still deletes one character, so deleteChars(0) and deleteChars(-5)
     * each send a single backspace.
     */
    fun deleteChars(count: Int) {
        session.startApp()
        driver.typeText("\b".repeat(count.coerceAtLeast(1)), session.logs)
    }

    fun pressKey(key: String) {
        session.startApp()
        // Keys are matched after lowercasing and trimming, so " Enter " types a newline. Any key
        // not listed throws E2eUnsupportedCommandException.
        when (key.lowercase().trim()) {
            "escape" -> driver.dismissKeyboard(session.logs)
            "tab" -> driver.typeText("\t", session.logs)
            "enter", "return" -> driver.typeText("\n", session.logs)
            "backspace", "delete" -> driver.typeText("\b", session.logs)
            "back" -> deviceControl.navigateBack()
            else ->
                unsupportedCommand(
                    "pressKey '$key' is not supported on iOS",
                )
        }
    }

    /** Taps [element] through a [PasteCommand], then sends 100 backspaces. */
    fun clearText(element: ElementSelector) {
        deviceControl.tap(PasteCommand(element))
        deleteChars(100)
    }

    fun typeRandomText(count: Int) {
        val chars = ('a'..'z')
        // As in deleteChars, the count is raised to at least 1, so typeRandomText(0) types one
        // letter.
        val text = (1..count.coerceAtLeast(1)).map { chars.random(Random.Default) }.joinToString("")
        typeText(text)
    }

    fun typeRandomDigits(count: Int) {
        val text = (1..count.coerceAtLeast(1)).map { (0..9).random(Random.Default) }.joinToString("")
        typeText(text)
    }

    fun typeRandomEmail(domain: String) {
        val chars = ('a'..'z')
        val localPart = (1..8).map { chars.random(Random.Default) }.joinToString("")
        // A blank domain, including one made only of spaces, falls back to test.example.com. The
        // local part is always eight lowercase letters.
        val emailDomain = domain.ifBlank { "test.example.com" }
        typeText("$localPart@$emailDomain")
    }

    fun typeRandomName() {
        typeText("${NameData.INSTANCE.firstNames.random(Random.Default)} ${NameData.INSTANCE.lastNames.random(Random.Default)}")
    }

    fun hideKeyboard() {
        session.startApp()
        driver.dismissKeyboard(session.logs)
    }

    fun pasteClipboard() {
        session.startApp()
        driver.pasteText(session.logs)
    }

    fun setClipboard(text: String) {
        session.startApp()
        driver.setClipboard(text, session.logs)
    }

    /**
     * Waits until [appId] shows a view hierarchy (its UI is up), polling every 250 ms for at most
     * [APP_WAIT_MS]; then dumps are scoped to it as the foreground app.
     */
    fun waitForApp(appId: String) {
        session.startApp()
        val deadline = System.currentTimeMillis() + APP_WAIT_MS
        while (true) {
            // Any failure to fetch or parse the page source counts as not shown, so an error keeps
            // the loop polling instead of ending it.
            val shown = runCatching {
                ViewHierarchy(driver.pageSource(listOf(appId)), session.elementFinder).tree.nodes.isNotEmpty()
            }.getOrDefault(false)
            if (shown) {
                session.bridge.foregroundAppId = appId
                session.bridge.markDirty()
                return
            }
            // The deadline is checked only after an attempt, so at least one attempt is made even
            // if the first fetch outlasts the whole wait.
            if (System.currentTimeMillis() >= deadline) {
                throw E2eExecutionException("App $appId didn't show its UI within ${APP_WAIT_MS / 1000} s")
            }
            Thread.sleep(250L)
        }
    }

    private companion object {
        const val APP_WAIT_MS = 10_000L
    }

}
