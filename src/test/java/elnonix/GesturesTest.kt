package elnonix

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import elnonix.SampleAppRun.bodies
import elnonix.SampleAppRun.num
import elnonix.SampleAppRun.screen
import elnonix.SampleAppRun.session
import java.io.File

/** Runs of the sample app on the stand-in simulator (its in-app SDK on port 23020) and what reached the servers. */
internal object SampleAppRun {
    /** A session opened by [startSession] with the sample app installed and launched. */
    fun session(outputDir: File? = null, log: (String) -> Unit = {}): SimulatorSession =
        SimulatorSession.startSession(StubEnv.SIMULATOR, DriverRequest.Inspector, outputDir, 2000, 23020, log = log).apply {
            installApp(StubEnv.sampleApp.path)
            launchApp(StubEnv.SAMPLE_APP_ID)
        }

    /** The JSON bodies of the requests the device-side servers got for [path], oldest first. */
    fun bodies(path: String): List<JsonObject> =
        StubEnv.requests(path).map { Json.parseToJsonElement(it.getValue("body").jsonPrimitive.content).jsonObject }

    fun JsonObject.num(key: String): Double = getValue(key).jsonPrimitive.double

    /** The stand-in's live screen of the sample app (its fields' values, taps, scroll offsets, zoom). */
    fun screen(): JsonObject = Json.parseToJsonElement(
        File(StubEnv.state, "devices/${StubEnv.SIMULATOR}/screens/${StubEnv.SAMPLE_APP_ID}.json").readText(),
    ).jsonObject
}

/** Touch gestures reach the in-app SDK at the element's computed coordinates (screen 393 x 852 points). */
class GesturesTest {
    @BeforeEach
    fun reset() = StubEnv.reset()

    /** (x, y[, duration]) of each /touch, in order. */
    private fun touches() = bodies("/touch").map { b -> listOfNotNull(b.num("x"), b.num("y"), b["duration"]?.jsonPrimitive?.double) }

    /** The given fields of the last request to [path], to 0.01 point. */
    private fun last(path: String, vararg keys: String) = bodies(path).last().let { b -> keys.map { Math.round(b.num(it) * 100) / 100.0 } }

    private fun lastSwipe(path: String = "/swipe") = last(path, "startX", "startY", "endX", "endY")

    @Test
    fun gesturesReachTheServerAtTheComputedPoints() {
        val s = session()
        // 50 % of 393 is 196.5 and 10 % of 852 is 85.2.
        s.tapAt(AnchoredPoint("50%", "10%"))
        s.tapOn(ElementSelector(text = "Sign in"))
        // The 2000 ms hold is sent as a duration of 2.0; "20px" lands at 20.
        s.longPressAt(AnchoredPoint("10", "20px"), 2000)
        s.longPressOn(ElementSelector(identifier = "helpButton"))
        s.doubleTapAt(AnchoredPoint("30", "40"))
        s.doubleTapOn(ElementSelector(identifier = "status"))
        // Each double tap sends two touches at one point. Only long presses carry a duration; an
        // element's long press lasts 1.0.
        assertEquals(
            listOf(listOf(196.5, 85.2), listOf(105.0, 270.0), listOf(10.0, 20.0, 2.0), listOf(288.0, 270.0, 1.0),
                listOf(30.0, 40.0), listOf(30.0, 40.0), listOf(196.5, 117.0), listOf(196.5, 117.0)),
            touches(),
        )
        s.swipe(DragOptions.LEFT)
        // A left swipe runs from 80 % to 20 % of the width (314.4 to 78.6) at half the height.
        assertEquals(listOf(314.4, 426.0, 78.6, 426.0), lastSwipe())
        s.scrollDown()
        // Scrolling down swipes up, from 80 % to 20 % of the height (681.6 to 170.4).
        assertEquals(listOf(196.5, 681.6, 196.5, 170.4), lastSwipe())
        s.scrollUp()
        assertEquals(listOf(196.5, 170.4, 196.5, 681.6), lastSwipe())
        s.swipeOn(ElementSelector(identifier = "itemList"), DragOptions.UP, 300)
        // Starts at itemList's centre (y 626) and ends at 5 % of the screen height, 42.6.
        assertEquals(listOf(196.5, 626.0, 196.5, 42.6), lastSwipe())
        s.swipe(AnchoredPoint("10", "20"), AnchoredPoint("30", "40"), 500, false)
        assertEquals(listOf(10.0, 20.0, 30.0, 40.0), lastSwipe("/dragAndDrop"))
        s.zoomIn(null)
        // With no element the pinch covers the screen. The fingers are 0.8 x 393 = 314.4 apart
        // when spread and 78.6 when closed; zooming in goes closed to spread.
        assertEquals(listOf(196.5, 426.0, 78.6, 314.4), last("/pinch", "x", "y", "from", "to"))
        s.scrollTo(ElementSelector(text = "Item 20"))
        s.scrollUntilVisible(ElementSelector(text = "Item 30"), ElementSelector(identifier = "itemList"), DragOptions.UP, 10, 5000)
        assertEquals(868.0, screen().getValue("offsets").jsonObject.num("itemList"))
        s.tapOn(ElementSelector(identifier = "emailField"))
        s.hideKeyboard()
        assertEquals(1, StubEnv.requests("/dismissKeyboard").size)
        assertEquals("null", screen().getValue("focus").toString())
    }

    @Test
    fun scrollingStopsAtTheEndOfTheList() {
        val s = session()
        val error = assertThrows<AssertionError> { s.scrollUntilVisible(ElementSelector(text = "Item 99"), null, null, 20, null) }
        // The screen stopped changing after 3 scrolls, well short of the 20 allowed.
        assertEquals("Element not found: the screen stopped changing after 3 scrolls (end of the list): text=\"Item 99\"", error.message)
    }

    @Test
    fun elementDragAndPinchUseTheElementFrame() {
        val s = session()
        // item_3 [0, 488, 393, 532]: dragged left within its list, to 5 % inside the list's left edge.
        s.swipe(PasteCommand(ElementSelector(identifier = "item_3")), DragOptions.LEFT, null, false)
        // Starts at item_3's centre (196.5, 510) and ends at 19.65, 5 % of the 393-point list
        // width.
        assertEquals(listOf(196.5, 510.0, 19.65, 510.0), lastSwipe("/dragAndDrop"))
        // itemList [0, 400, 393, 852]: centred on it, 80 % of its width apart closing to a quarter.
        s.zoomOut(PasteCommand(ElementSelector(identifier = "itemList")))
        // Zoom out reverses the pinch, going from 314.4 to 78.6.
        assertEquals(listOf(196.5, 626.0, 314.4, 78.6), last("/pinch", "x", "y", "from", "to"))
    }

    /** The home gesture is the system's: it goes to the Driver (the in-app SDK lists no "home"), which leaves the app. */
    @Test
    fun pressHomeRunsOnTheDriver(@TempDir dir: File) {
        val s = StubEnv.driverSession(dir, 23021, 23022, 2000)
        s.pressHome()
        val home = StubEnv.requests("/swipe").single()
        assertEquals("driver", home.getValue("src").jsonPrimitive.content)
        // Starts at 851, one point above the bottom edge, and ends at 340.8, 40 % of 852.
        assertEquals(listOf(196.5, 851.0, 196.5, 340.8), lastSwipe())
        assertNull(Json.parseToJsonElement(File(StubEnv.state, "state.json").readText()).jsonObject
            .getValue("devices").jsonObject.getValue(StubEnv.SIMULATOR).jsonObject["foreground"]?.jsonPrimitive?.contentOrNull)
    }
}
