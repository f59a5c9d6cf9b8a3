/*
 * Drives the sample app through sessions from SampleAppRun and checks visibility queries, waits,
 * counts, text reads, hierarchy dumps, screen trees and idle waits against what the stub serves.
 * Failed assertions are checked for their exact messages, including the case where the app is
 * terminated and its screen can't be read. The Help alert test covers automatic dismissal, turning
 * it off, and an interruption handler that runs first.
 */
package elnonix

import elnonix.SampleAppRun.bodies
import elnonix.SampleAppRun.num
import elnonix.SampleAppRun.session
import ge.devtool.app.e2e.engine.E2eElementNotFoundError
import ge.devtool.app.e2e.engine.E2eExecutionException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Queries and assertions over the sample app's served screen. */
class QueriesTest {
    @BeforeEach
    fun reset() = StubEnv.reset()

    /**
     * Ready is the status text until Sign in is tapped, and Signed in replaces it after that.
     */
    private val ready = ElementSelector(text = "Ready")
    private val signIn = ElementSelector(text = "Sign in")

    @Test
    fun queriesAnswerOverTheServedScreen(@TempDir dir: File) {
        val s = session(dir)
        s.assertVisible(ElementSelector(text = "Sample Shop"))
        s.assertNotVisible(ElementSelector(text = "Item 30"))
        // isVisible and isNotVisible must give opposite answers, for an element that is present
        // and for one that is absent.
        assertTrue(s.isVisible(ready) && !s.isNotVisible(ready))
        assertTrue(!s.isVisible(ElementSelector(identifier = "item_20")) && s.isNotVisible(ElementSelector(identifier = "item_20")))
        s.waitUntilVisible(ready, 500)
        // The served screen holds exactly three Buttons.
        s.assertCount(ElementSelector(typeName = "Button"), 3)
        assertEquals("Ready", s.readText(ElementSelector(identifier = "status")))
        s.tapOn(signIn)
        // Tapping Sign in replaces the status text, so Ready must go away within 1000 ms.
        s.waitUntilGone(ready, 1000)
        assertEquals("Signed in", s.getText(ElementSelector(identifier = "status")))
        // containsText item 1 matches exactly item_1, item_10 and item_11.
        assertEquals(listOf("item_1", "item_10", "item_11"), s.findElements(ElementSelector(containsText = "item 1")).map { it.identifier })
        // Pay is the only disabled element.
        assertEquals(listOf("Pay"), s.findElements(ElementSelector(enabled = false)).map { it.text })
        assertTrue(s.visibleElements().none { it.identifier == "item_12" })

        // Returns the dump path relative to the session's directory, and the file holds the new
        // status text.
        assertEquals("failures/failure_hierarchy_json.xml", s.dumpHierarchy("json"))
        assertTrue(File(dir, "failures/failure_hierarchy_json.xml").readText().contains("\"Signed in\""))
        val tree = s.screenTree("login")!!
        // The screen tree records the screenshot path and a 393 x 852 size.
        assertEquals("screenshots/login.png" to listOf(393, 852), tree.screen to listOf(tree.width, tree.height))
        assertEquals(listOf(20, 248, 190, 292), tree.elements.single { it.id == "loginButton" }.bounds)

        s.setIdleTimeout(700)
        s.waitForAnimations()
        // The idle timeout set above is sent as timeoutMs, 700, on the /idleWait request that
        // waitForAnimations makes.
        assertEquals(700.0, bodies("/idleWait").single().num("timeoutMs"))
        s.waitForApp(StubEnv.SAMPLE_APP_ID)
        // waitForApp sets lastSettleMs, and zero is allowed.
        assertTrue(s.lastSettleMs >= 0)
    }

    @Test
    fun failedAssertionsSayWhatTheyFound() {
        val s = session()
        val missing = assertThrows<E2eElementNotFoundError> { s.assertVisible(ElementSelector(text = "Nope")) }
        // Messages render the selector as text="Nope".
        assertEquals("iOS element not visible: text=\"Nope\"", missing.message)
        val present = assertThrows<E2eElementNotFoundError> { s.waitUntilGone(ready, 300) }
        assertEquals("iOS element still visible: text=\"Ready\"", present.message)
        val count = assertThrows<AssertionError> { s.assertCount(ElementSelector(typeName = "Button"), 2) }
        assertEquals("Expected 2 iOS elements matching type=Button, found 3", count.message)
        // With the app gone, its screen can't be read: nothing confirms "Ready" went away.
        ProcessBuilder("xcrun", "simctl", "terminate", StubEnv.SIMULATOR, StubEnv.SAMPLE_APP_ID).start().waitFor()
        // The wait fails because the screen can't be read, not because Ready was seen to stay.
        val unread = assertThrows<AssertionError> { s.waitUntilGone(ready, 300) }
        assertEquals("Can't confirm iOS element is not visible: text=\"Ready\". Its screen couldn't be read", unread.message)
    }

    /** The Help alert intercepts taps outside it: dismissed by default, the flow's handler first, or the tap fails. */
    @Test
    fun interceptingDialogs() {
        val said = mutableListOf<String>()
        val s = session(log = { said += it })
        val help = ElementSelector(text = "Help")
        // Auto dismissal is on by default.
        assertTrue(s.autoDismissAlerts)
        s.tapOn(help)
        s.tapOn(signIn)
        // The tap on Sign in first dismissed Help, logged that once, and made one
        // /dismissInterruptingDialog request.
        assertEquals(listOf("dismissed 'Help'"), said)
        assertEquals(1, StubEnv.requests("/dismissInterruptingDialog").size)
        assertEquals("Signed in", s.readText(ElementSelector(identifier = "status")))

        s.autoDismissAlerts = false
        s.tapOn(help)
        // With dismissal off, the covered tap fails naming both the alert and the selector.
        val error = assertThrows<E2eExecutionException> { s.tapOn(signIn) }
        assertEquals("'Help' covers iOS element text=\"Sign in\": automatic dialog dismissal is off", error.message)

        var seen = ""
        // The handler receives the screen text, taps OK itself and returns true to mark the dialog
        // handled.
        s.setInterruptionHandler { screen -> seen = screen; s.tapOn(ElementSelector(text = "OK")); true }
        s.tapOn(signIn)
        assertTrue(seen.contains("\"Help\""))
        assertEquals("the interruption handler dealt with 'Help'", said.last())
        // The OK button the handler tapped is gone afterwards.
        assertFalse(s.isVisible(ElementSelector(text = "OK")))
    }
}
