/*
 * Checks, step by step, whether a session action is served by the in-app SDK or by the driver that
 * SessionRegistry.attach starts. Each test edits the launched app's screen JSON on disk to take
 * away a gesture or mark a node foreign. It then counts the logged requests after a log-size mark
 * by source and path, and reads the routed counters from the session's timings.
 */
package elnonix

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** [BackendRouter]: steps the in-app SDK can't do run on the Dev Scenario Driver, started by [SessionRegistry.attach]. */
class RoutingTest {
    @TempDir lateinit var dir: File

    @BeforeEach
    fun reset() = StubEnv.reset()

    @AfterEach
    fun stopServers() = StubEnv.reset()

    /**
     * Driver port 23040, SDK port 23042, a 3000 ms timeout, and attach passed on as
     * startDeveloperToolAndAttach.
     */
    private fun launchedSession() = StubEnv.driverSession(dir, 23040, 23042, 3000, attach = true)

    /** Rewrites the launched sample app's live screen. */
    private fun editScreen(from: String, to: String) {
        val screen = File(StubEnv.state, "devices/${StubEnv.SIMULATOR}/screens/${StubEnv.SAMPLE_APP_ID}.json")
        // The assertion checks the edited text before it is written back.
        screen.writeText(screen.readText().replace(from, to).also { assertTrue(it.contains(to)) })
    }

    /**
     * Entries logged before the since mark are dropped, so only the action under test is counted.
     */
    private fun requests(src: String, path: String, since: Int): List<JsonObject> = StubEnv.log().drop(since)
        .filter { it["src"]?.jsonPrimitive?.content == src && it["path"]?.jsonPrimitive?.content == path }

    @Test
    fun aGestureTheSdkLacksRunsOnTheDriverForThatStepOnly() {
        val session = launchedSession()
        // Taking swipe out of the screen's gesture list leaves the SDK without that gesture.
        editScreen("\"gestures\": [\"swipe\", ", "\"gestures\": [")
        val before = StubEnv.log().size
        session.swipe(DragOptions.UP)
        assertEquals(1, requests("driver", "/swipe", before).size)
        assertEquals(0, requests("sdk", "/swipe", before).size)
        // Exactly one logged command carries test-without-building over the whole run.
        assertEquals(1, StubEnv.log().count { "test-without-building" in it["argv"].toString() })
        val timings = session.timings.snapshot()
        assertEquals(1L, timings["wdaRouted:swipe"])
        assertTrue("wdaRoutedMs" in timings)

        val after = StubEnv.log().size
        // The next step is one the SDK supports, so it goes back to the SDK: routing is chosen per
        // step.
        session.tapOn(ElementSelector(text = "Sign in"))
        assertEquals(1, requests("sdk", "/touch", after).size)
        assertEquals(0, requests("driver", "/touch", after).size)
    }

    @Test
    fun onlyAPointTapIsCheckedForForeignContent() {
        val session = launchedSession()
        // The value remote given here reappears in the wdaRouted:remote counter below.
        editScreen("\"id\": \"title\"", "\"id\": \"title\", \"foreign\": \"remote\"")
        val before = StubEnv.log().size
        session.tapOn(ElementSelector(text = "Sign in"))
        assertEquals(1, requests("sdk", "/touch", before).size)
        assertEquals(0, requests("sdk", "/foreignContent", before).size)

        val point = StubEnv.log().size
        // A point tap at 50%, 50% asks the SDK about foreign content first, then sends the touch
        // to the driver.
        session.tapAt(AnchoredPoint("50%", "50%"))
        assertEquals(1, requests("sdk", "/foreignContent", point).size)
        assertEquals(1, requests("driver", "/touch", point).size)
        assertEquals(0, requests("sdk", "/touch", point).size)
        assertEquals(1L, session.timings.snapshot()["wdaRouted:remote"])
    }
}
