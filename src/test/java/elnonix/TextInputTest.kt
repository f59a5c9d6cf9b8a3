/*
 * Types, erases, presses keys, pastes and copies through the session that SampleAppRun gives. It
 * then reads the sample app's live screen JSON and the logged request bodies. Typed text and key
 * presses arrive as /inputText bodies, and paste and copy go through /clipboard.
 */
package elnonix

import elnonix.SampleAppRun.bodies
import elnonix.SampleAppRun.screen
import elnonix.SampleAppRun.session
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Text and keys reach the in-app SDK and land in the focused field of the sample app. */
class TextInputTest {
    @BeforeEach
    fun reset() = StubEnv.reset()

    private val email = ElementSelector(identifier = "emailField")

    /** The value of the live screen's node [id]. */
    private fun value(id: String): String? =
        screen()["root"]!!.jsonObject["children"]!!.jsonArray.map { it.jsonObject }
            .first { it["id"]?.jsonPrimitive?.content == id }["value"]?.jsonPrimitive?.content

    private fun texts() = bodies("/inputText").map { it["text"]!!.jsonPrimitive.content }

    @Test
    fun textAndKeysReachTheFocusedField() {
        val s = session()
        s.typeInto(email, "ab@c.dex")
        s.eraseText(1)
        s.pressKey("tab")
        s.pressKeyCode('!'.code)
        s.pasteText("Z")
        // The erase sends one backspace that removes the x; the tab press leaves no character in
        // the value; key code 33 types !; the paste appends Z.
        assertEquals("ab@c.de!Z", value("emailField"))
        assertEquals(listOf("ab@c.dex", "\b", "\t", "!"), texts())
        assertEquals("Z", bodies("/clipboard").single()["text"]!!.jsonPrimitive.content)
        assertEquals(1, StubEnv.requests("/paste").size)

        s.clearText(email)
        assertEquals("", value("emailField"))
        // Clearing sends 100 backspaces in one request.
        assertEquals("\b".repeat(100), texts().last())
        s.copyTextFrom(ElementSelector(identifier = "status"))
        assertEquals("Ready", bodies("/clipboard").last()["text"]!!.jsonPrimitive.content)
        s.pressKey("enter")
        // After enter, no field is focused.
        assertEquals("null", screen()["focus"].toString())
    }

    @Test
    fun keysIosHasNoneForFailWithTheirMessage() {
        val s = session()
        val error = assertThrows<E2eUnsupportedCommandException> { s.pressKey("volume_up") }
        assertEquals("pressKey 'volume_up' is not supported on iOS", error.message)
        s.tapOn(email)
        // Key names match regardless of case and surrounding spaces, and the tap sends no text.
        s.pressKey("Backspace")
        s.pressKey(" Return ")
        assertEquals(listOf("\b", "\n"), texts())
    }
}
