/*
 * Drives the simulator Driver's lifecycle against the stub host commands that StubEnv logs: build,
 * install and launch on port 23040, reuse by a second session, relaunch without reinstalling, port
 * ownership between simulators and runs, and shutdown. Each test builds its config from the
 * per-test temp folder, starts runners through SimulatorRunnerHandle, and then checks the logged
 * commands, the Driver's status through fetchStatus and the port marker file under sdk.
 * StubEnv.reset runs both before and after each test, so servers left running by one test don't
 * answer the next.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.iosdriver.RunActiveException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The Dev Scenario Driver on a simulator through [SimulatorRunnerSlot], and its shutdown through [RunnerShutdown]. */
class DriverRunnerTest {
    @TempDir lateinit var dir: File

    private val sim = StubEnv.SIMULATOR
    private val otherSim = StubEnv.SHUT_DOWN_SIMULATOR
    private val source = File(StubEnv.root, "stubs/driver/ios/src/iosWdaRunner")
    private val runs = ActiveRunState()
    private val config by lazy {
        SimulatorConfig(
            url = "http://localhost:23040", dataDir = dir, sdkDir = File(dir, "sdk"), activeRunState = runs,
            driverSourceDir = source,
        )
    }
    /**
     * The lambda hands back the one lazy config, so every slot of this registry shares dir, port
     * and runs.
     */
    private val registry by lazy { SimulatorRunnerRegistry { config } }

    @BeforeEach
    fun reset() = StubEnv.reset()

    @AfterEach
    fun stopServers() = StubEnv.reset()

    private fun argv(entry: JsonObject): List<String> = entry["argv"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()

    /** The commands run with [word] among their arguments (not their failure reports). */
    private fun commands(word: String): List<JsonObject> = StubEnv.log().filter { word in argv(it) && "exit" !in it }

    /**
     * Wraps the request in a handle on the chosen slot and starts it for the same udid; the
     * default slot carries state between calls within a test, while later tests pass a fresh
     * SimulatorRunnerSlot(config) that starts holding nothing.
     */
    private fun start(udid: String, request: DriverRequest, slot: SimulatorRunnerSlot = registry.defaultSlot) =
        SimulatorRunnerHandle(udid, request, slot).start(udid)

    private fun marker(): String = File(dir, "sdk/wda-port-23040.json").readText()

    @Test
    fun attachBuildsInstallsAndLaunchesTheDriverThatASecondSessionReuses() {
        val first = SessionRegistry(registry)
        val starter = first.register(sim, DriverRequest.Run(runs.begin()))
        // The first session to attach gets true and a starter thread that does the build and
        // launch; joining it means the logged commands are complete before they are checked.
        assertTrue(first.attach(sim, starter))
        starter.thread!!.join()

        assertEquals(source.path, commands("build-for-testing").single()["cwd"]!!.jsonPrimitive.content)
        val runner = "$dir/build/Build/Products/Release-iphonesimulator/ElnoNixDriver-Runner.app"
        assertEquals(listOf("simctl", "install", sim, runner), argv(commands("install").single()))
        val launch = commands("test-without-building").single()
        assertTrue("id=$sim" in argv(launch).last())
        // The port reaches the runner as SIMCTL_CHILD_PORT, since simctl hands
        // SIMCTL_CHILD_-prefixed variables to the process it starts, without the prefix.
        assertEquals("23040", launch["env"]!!.jsonObject["SIMCTL_CHILD_PORT"]!!.jsonPrimitive.content)
        assertEquals(sim, fetchStatus("http://localhost:23040")?.udid)
        assertTrue(marker().contains(sim))

        val second = SessionRegistry(registry)
        val again = second.register(sim, DriverRequest.Run(runs.begin()))
        // A second SessionRegistry over the same runner registry finds the Driver already up and
        // gets false; starting its runner again must not install or launch a second time, as the
        // counts below check.
        assertFalse(second.attach(sim, again))
        again.runner.start(sim)
        assertEquals(1, commands("test-without-building").size)
        assertEquals(1, commands("install").size)
    }

    @Test
    fun stopAllEndsTheSimulatorAndIphoneDrivers() {
        start(sim, DriverRequest.Run(runs.begin()))
        val team = IosDeveloperTeam("ABCDE12345", null)
        val phones = DriverRegistry {
            DriverConfig(dir, 23043, teamIdProvider = { team }, driverSourceDir = source, activeRunState = runs)
        }
        // The iPhone driver on port 23043 is a second launch, so two are logged before shutdown.
        phones.driverFor(StubEnv.IPHONE).ensureDriverReady(DriverRequest.Run(runs.begin()))
        assertEquals(2, commands("test-without-building").size)

        val shutdown = RunnerShutdown(registry, phones)
        val hooks = mutableListOf<Thread>()
        // The hook installs only once: the second call returns false and adds nothing. The test
        // then runs the captured thread itself instead of exiting the JVM.
        assertTrue(shutdown.installShutdownHook { hooks += it })
        assertFalse(shutdown.installShutdownHook { hooks += it })
        hooks.single().run()

        val stopped = StubEnv.log().filter { it["event"]?.jsonPrimitive?.content == "Driver stopped" }
        assertEquals(setOf("23040", "23043"), stopped.map { it["port"]!!.jsonPrimitive.content }.toSet())
        assertNull(fetchStatus("http://localhost:23040"))
        assertEquals(listOf("simctl", "terminate", sim, "com.elnonix.ioswda.xctrunner"), argv(commands("terminate").last()))
        assertFalse(File(dir, "sdk/wda-port-23040.json").exists())
        // After shutdown, new starts are refused with a message about quitting.
        val late = assertThrows<E2eExecutionException> { start(sim, DriverRequest.Inspector) }
        assertTrue(late.message!!.contains("quitting"))
    }

    @Test
    fun anInstalledRunnerIsRelaunchedWithoutReinstalling() {
        val slot = registry.defaultSlot
        start(sim, DriverRequest.Run(runs.begin()), slot)
        // Detach the running Driver and stop it with a deadline two seconds from now, in nanoTime
        // units.
        slot.stopDriver(slot.detach(), System.nanoTime() + 2_000_000_000)
        assertNull(fetchStatus("http://localhost:23040"))

        // A fresh slot finds the runner already installed: installs stay at one while launches
        // reach two, and the stub logged a get_app_container query.
        start(sim, DriverRequest.Run(runs.begin()), SimulatorRunnerSlot(config))
        assertEquals(1, commands("install").size)
        assertEquals(2, commands("test-without-building").size)
        assertTrue(commands("get_app_container").isNotEmpty())
    }

    @Test
    fun withoutAnXctestrunTheRunnerIsLaunchedWithSimctl() {
        // The null third argument leaves the bundle without an xctestrun, so the runner is started
        // with simctl launch and gets its port the same way.
        val bundle = SimulatorRunnerBundle(StubEnv.runnerApp.parentFile, StubEnv.runnerApp, null)
        start(sim, DriverRequest.Run(runs.begin()), SimulatorRunnerSlot(config) { bundle })
        val launch = commands("launch").single()
        assertEquals(listOf("simctl", "launch", sim, "com.elnonix.ioswda.xctrunner"), argv(launch))
        assertEquals("23040", launch["env"]!!.jsonObject["SIMCTL_CHILD_PORT"]!!.jsonPrimitive.content)
        assertEquals(sim, fetchStatus("http://localhost:23040")?.udid)
    }

    @Test
    fun anotherSimulatorCantTakeThePortFromALiveRunOrAnotherProcess() {
        start(sim, DriverRequest.Run(runs.begin()))
        // While sim's live run holds the default slot, otherSim is refused for a run, and for the
        // Inspector with RunActiveException.
        val shared = assertThrows<E2eExecutionException> { start(otherSim, DriverRequest.Run(runs.begin())) }
        assertTrue(shared.message!!.startsWith("Simulator $sim's Dev Scenario Driver is used by another run"))
        assertThrows<RunActiveException> { start(otherSim, DriverRequest.Inspector) }

        val elsewhere = assertThrows<E2eExecutionException> {
            // A fresh slot checks the port itself and finds it serving sim; in every case here
            // only the one launch happened.
            start(otherSim, DriverRequest.Run(runs.begin()), SimulatorRunnerSlot(config))
        }
        assertTrue(elsewhere.message!!.startsWith("WDA port 23040 is serving simulator $sim, not $otherSim"))
        assertEquals(1, commands("test-without-building").size)
    }

    @Test
    fun anEndedRunStartsNothingAndNoLongerHoldsThePort() {
        val ticket = runs.begin()
        start(sim, DriverRequest.Run(ticket))
        runs.end(ticket)
        // A ticket that has ended can't start a Driver.
        val ended = assertThrows<E2eExecutionException> { start(otherSim, DriverRequest.Run(ticket)) }
        assertTrue(ended.message!!.contains("has ended; it isn't started"))

        // otherSim is the stub's shut-down device, so it is booted first.
        SimctlRunner.execute("boot", otherSim)
        start(otherSim, DriverRequest.Run(runs.begin()))
        // The log must show two terminations on sim, then one on otherSim; after that the port and
        // the marker belong to otherSim.
        assertEquals(listOf(sim, sim, otherSim), commands("terminate").map { argv(it)[2] })
        assertEquals(otherSim, fetchStatus("http://localhost:23040")?.udid)
        assertTrue(marker().contains(otherSim))
    }

    @Test
    fun releasingTheInspectorsDriverStopsItOnceNoRunIsLive() {
        start(sim, DriverRequest.Inspector)
        val ticket = runs.begin()
        // With a run ticket still open, releasing the Inspector leaves the Driver serving.
        registry.defaultSlot.releaseRun(DriverRequest.Inspector)
        assertEquals(sim, fetchStatus("http://localhost:23040")?.udid)

        runs.end(ticket)
        // Once no run is live, the same release terminates the runner, stops the status answer and
        // removes the port marker.
        registry.defaultSlot.releaseRun(DriverRequest.Inspector)
        assertEquals(listOf("simctl", "terminate", sim, "com.elnonix.ioswda.xctrunner"), argv(commands("terminate").last()))
        assertNull(fetchStatus("http://localhost:23040"))
        assertFalse(File(dir, "sdk/wda-port-23040.json").exists())
    }
}
