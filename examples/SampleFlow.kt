package elnonix.example

import elnonix.ActiveRunState
import elnonix.DriverRequest
import elnonix.ElementSelector
import elnonix.RunnerShutdown
import elnonix.SimulatorSession
import elnonix.startSession
import java.io.File

/**
 * A short flow on the sample app (stubs/apps/SampleApp.app) on the stand-in simulator: launch, tap,
 * type, assert, scroll, screenshot and stop, printing each result. Run it as README's "Example" says.
 */
fun main() {
    // The stand-ins replace a Mac's simulator; the module's simulator paths check os.name, which is set
    // after the JDK's socket classes are loaded (set on the command line, it breaks sockets on Linux).
    java.nio.channels.SocketChannel.open().close()
    // The switch to the Mac value happens only after a socket channel has opened once; setting the
    // property on the command line instead breaks sockets on Linux.
    System.setProperty("os.name", "Mac OS X")
    // A non-zero exit code stops the flow here, before a session is started.
    check(ProcessBuilder("stub-reset").start().waitFor() == 0) { "stub-reset failed" }
    RunnerShutdown.installHook()

    val app = "com.elnonix.sample"
    val session = SimulatorSession.startSession(
        request = DriverRequest.Run(ActiveRunState.create().begin()),
        outputDir = File("target/example"),
        log = { println("  warning: $it") },
    )
    step("install the sample app") { session.installApp(File("stubs/apps/SampleApp.app").absolutePath) }
    step("launch $app") { session.launchApp(app) }
    step("tap \"Sign in\"") { session.tapOn(ElementSelector(text = "Sign in")) }
    step("type into the email field") {
        session.typeInto(ElementSelector(identifier = "emailField"), "demo@example.com")
        session.readText(ElementSelector(identifier = "emailField"))
    }
    step("assert the status") {
        session.assertVisible(ElementSelector(text = "Signed in"))
        session.readText(ElementSelector(identifier = "status"))
    }
    step("scroll until \"Item 25\" is visible") {
        session.scrollUntilVisible(ElementSelector(text = "Item 25"), null, null, null, null)
        session.isVisible(ElementSelector(text = "Item 25"))
    }
    // saveScreenshot's result is joined to the output directory, so the printed path points into
    // target/example.
    step("save a screenshot") { File("target/example", session.saveScreenshot("sample")).path }
    step("stop $app") { session.stopApp(app) }
}

/**
 * Runs one step and prints its result; an exception from the step is not caught and ends main at
 * that step.
 */
private fun step(name: String, block: () -> Any?) {
    val result = block()
    // A Unit result prints "ok"; any other value, null included, is printed as it is.
    println("$name: ${if (result == Unit) "ok" else result}")
}
