/*
 * Exercises WdaGate, which lets one request hold a device at a time. Flow requests wait up to
 * their timeout for the holder to finish, and inspector requests throw WdaGateBusyException at
 * once. After a release, inspector snapshots wait out a cooldown. The first test holds the gate
 * through a real session step whose gate comes from WdaGateRegistry. The other tests use hold,
 * which blocks a flow request's body on a latch so the gate stays busy until the test counts it
 * down.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.iosdriver.WdaGateBusyException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The per-device request gate: flow requests wait their turn, inspector requests fail fast. */
class WdaGateTest {
    /** Holds [gate] with a flow request until the returned latch is counted down. */
    private fun hold(gate: WdaGate): Pair<CountDownLatch, CompletableFuture<Unit>> {
        val started = CountDownLatch(1)
        val finish = CountDownLatch(1)
        val held = CompletableFuture.supplyAsync {
            // The body signals it has started, then blocks for at most 5 s, so a test that never
            // counts down cannot hang forever.
            gate.execute(RequestKind.OTHER, 5_000) { started.countDown(); finish.await(5, TimeUnit.SECONDS); Unit }
        }
        // Returns only once the body is running, so the gate is held.
        started.await(5, TimeUnit.SECONDS)
        return finish to held
    }

    @Test
    fun inspectorFailsFastAndFlowWaitsWhileASessionStepHoldsTheDevice() {
        StubEnv.reset()
        // The 2000 ms timeout bounds how long the missing element is waited for.
        val session = SessionFactory.createSessionWithOptions(
            udid = StubEnv.SIMULATOR, request = DriverRequest.Run(ActiveRunState.create().begin()), file = null, timeoutMs = 2000, port = 23037,
        )
        session.installApp(StubEnv.sampleApp.path)
        session.launchApp(StubEnv.SAMPLE_APP_ID)
        // A tap on a missing element waits for it in one long /waitFor request to the SDK.
        val step = CompletableFuture.runAsync { session.tapOn(ElementSelector(text = "Sign out")) }
        val gate = WdaGateRegistry.gateFor("booted")
        // booted and the simulator's udid map to the same gate instance.
        assertSame(WdaGateRegistry.gateFor(StubEnv.SIMULATOR), gate)
        // Polls for up to 300 × 10 ms = 3 s until the step holds the gate.
        repeat(300) { if (!gate.isBusy) Thread.sleep(10) }

        val busy = assertThrows<WdaGateBusyException> {
            gate.execute(RequestKind.SNAPSHOT, 1_000, RunnerKind.INSPECTOR) { "inspector" }
        }
        assertEquals("iOS automation for ${StubEnv.SIMULATOR} is busy with another request", busy.message)
        val waitStarted = System.nanoTime()
        assertEquals("flow", gate.execute(RequestKind.OTHER, 1_000) { "flow" })
        // The flow request waited more than 500 ms, until the step's wait ended.
        assertTrue(System.nanoTime() - waitStarted > TimeUnit.MILLISECONDS.toNanos(500))
        // The step itself fails, since Sign out never appears.
        assertThrows<CompletionException> { step.join() }
        assertEquals(1, StubEnv.requests("/waitFor").count { "Sign out" in it["body"].toString() })
    }

    @Test
    fun flowRequestsRunInTurnAndGiveUpAfterTheirWait() {
        val gate = WdaGate("dev", waitCapMs = 0)
        val order = mutableListOf<String>()
        val (finish, held) = hold(gate)
        // Queued behind the held request, it runs only after first done is recorded and the latch
        // released.
        val next = CompletableFuture.supplyAsync { gate.execute(RequestKind.OTHER, 3_000) { synchronized(order) { order += "second" } } }
        Thread.sleep(100)
        synchronized(order) { order += "first done" }
        finish.countDown()
        held.join()
        next.join()
        assertEquals(listOf("first done", "second"), order)

        val (finish2, held2) = hold(gate)
        // While the gate is held, a request with a 200 ms wait gives up with a message naming the
        // device and the wait.
        val error = assertThrows<E2eExecutionException> { gate.execute(RequestKind.OTHER, 200) { "late" } }
        assertEquals("iOS automation for dev still busy after 200ms", error.message)
        finish2.countDown()
        held2.join()
    }

    @Test
    fun aRequestPastItsTimeoutKeepsTheGateUntilItsWorkEnds() {
        val gate = WdaGate("dev")
        val finish = CountDownLatch(1)
        val error = assertThrows<E2eExecutionException> {
            // The work outlives the 100 ms timeout: the caller gets an error, but the gate stays
            // busy until the body returns.
            gate.execute(RequestKind.OTHER, 100) { finish.await(5, TimeUnit.SECONDS) }
        }
        assertEquals("iOS automation request timed out after 100ms (dev still busy)", error.message)
        assertTrue(gate.isBusy)
        finish.countDown()
        while (gate.isBusy) Thread.sleep(10)

        // An exception thrown by the work reaches the caller unwrapped and frees the gate.
        val failure = assertThrows<IllegalStateException> { gate.execute(RequestKind.OTHER, 1_000) { error("no answer") } }
        assertEquals("no answer", failure.message)
        assertFalse(gate.isBusy)
    }

    @Test
    fun inspectorSnapshotsWaitOutTheCooldownAfterARelease() {
        val gate = WdaGate("dev", cooldownMs = 300)
        val (finish, held) = hold(gate)
        // An inspector request fails at once even when it is not a snapshot.
        assertThrows<WdaGateBusyException> { gate.execute(RequestKind.OTHER, 1_000, RunnerKind.INSPECTOR) { } }
        finish.countDown()
        held.join()
        while (gate.isBusy) Thread.sleep(5)

        val released = System.nanoTime()
        gate.execute(RequestKind.SNAPSHOT, 1_000, RunnerKind.INSPECTOR) { }
        // 250 ms leaves some margin under the 300 ms cooldown.
        assertTrue(System.nanoTime() - released >= TimeUnit.MILLISECONDS.toNanos(250))
        val other = System.nanoTime()
        gate.execute(RequestKind.OTHER, 1_000, RunnerKind.INSPECTOR) { }
        // By now the cooldown has passed, so this call is not delayed again.
        assertTrue(System.nanoTime() - other < TimeUnit.MILLISECONDS.toNanos(250))
    }

    @Test
    fun releaseFreesTheGateAndALateCompletionLeavesTheNextBookingHeld() {
        val gate = WdaGate("dev")
        // Releasing a free gate returns false.
        assertFalse(gate.release())
        val (finish, held) = hold(gate)
        // Release frees a held gate at once, so the next hold can book it.
        assertTrue(gate.release())
        val (finish2, held2) = hold(gate)
        finish.countDown()
        held.join()
        // The first work finishing late does not free the gate from the second booking.
        assertTrue(gate.isBusy)
        finish2.countDown()
        held2.join()
        while (gate.isBusy) Thread.sleep(5)
    }
}
