/*
 * Checks that screenshots and recordings are saved under the session's output folder at the
 * relative paths the calls return, and the screen facts the session derives from the stub iPhone's
 * size.
 */
package elnonix

import elnonix.SampleAppRun.session
import ge.devtool.app.devicehierarchy.UiBounds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.ByteBuffer

/** Screenshots and recordings land where the code says; the screen facts of the iPhone 15 stand-in (393 x 852 @3x). */
class CaptureTest {
    @BeforeEach
    fun reset() = StubEnv.reset()

    /** The width and height in a PNG's header, or null when [bytes] isn't a PNG. */
    private fun pngSize(bytes: ByteArray?): List<Int>? = bytes?.takeIf { String(it, 1, 3) == "PNG" }
        ?.let { ByteBuffer.wrap(it, 16, 8).let { b -> listOf(b.int, b.int) } }

    @Test
    fun capturesAndScreenFacts(@TempDir dir: File) {
        val s = session(dir)
        // 393 × 852 points at scale 3 gives 1179 × 2556 pixels, the size each capture below must
        // have.
        val pixels = listOf(1179, 2556)
        assertEquals("screenshots/home.png", s.saveScreenshot("home"))
        assertEquals("screenshots/screenshot.png", s.saveScreenshot(null))
        // saveScreenshotTo saves under failures/ with a failure_ prefix, and the space becomes an
        // underscore.
        assertEquals("failures/failure_after_tap.png", s.saveScreenshotTo("after tap"))
        for (path in listOf("screenshots/home.png", "screenshots/screenshot.png", "failures/failure_after_tap.png")) {
            assertEquals(pixels, pngSize(File(dir, path).readBytes()), path)
        }
        assertEquals(pixels, pngSize(s.takeScreenshot()))
        assertEquals(pixels, pngSize(s.captureScreen()))

        // Stopping with no recording running returns null.
        assertNull(s.stopRecording())
        s.startRecording("flow")
        val started = System.currentTimeMillis() + 5000
        // started is a deadline five seconds ahead: poll until the stub logs recordVideo, then
        // wait half a second more before stopping.
        while (StubEnv.log().none { "recordVideo" in it.toString() } && System.currentTimeMillis() < started) Thread.sleep(100)
        Thread.sleep(500)
        assertEquals("recordings/flow.mp4", s.stopRecording())
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type.
        assertEquals("ftyp", String(File(dir, "recordings/flow.mp4").readBytes(), 4, 4))

        assertEquals(3.0, s.displayScale(1179))
        // The full pixel size yields one band, the bottom 48 pixels (16 points at scale 3) across
        // the whole width; a size that doesn't match this screen yields none.
        assertEquals(listOf(UiBounds(0, 2508, 1179, 2556)), s.pixelsAt(1179, 2556))
        assertEquals(emptyList<UiBounds>(), s.pixelsAt(750, 1334))
        assertEquals("simulator ${StubEnv.SIMULATOR}, 393 points wide, status bar as is", s.displaySummary())
        s.refreshDisplay()
        // refreshDisplay overrides the status bar, and the stub's state.json records the
        // overridden time.
        assertTrue(s.displaySummary().endsWith("status bar overridden (9:41)"))
        val statusBar = Json.parseToJsonElement(File(StubEnv.state, "state.json").readText()).jsonObject["devices"]!!
            .jsonObject[StubEnv.SIMULATOR]!!.jsonObject["statusBar"]!!.jsonObject
        assertEquals("9:41", statusBar["time"]!!.jsonPrimitive.content)
    }
}
