/*
 * Passes each of the three execute overloads unchanged to the delegate inside timings.measure
 * under the single key "simctlMs", returning the delegate's output.
 */
package elnonix

import kotlin.time.Duration

internal class TimedSimctl(
    private val delegate: CommandRunner,
    private val timings: AccessibilityListener,
) : CommandRunner {
    override fun execute(vararg args: String): String =
        timings.measure("simctlMs") { delegate.execute(*args) }

    override fun execute(timeoutMs: Duration, vararg args: String): String =
        timings.measure("simctlMs") { delegate.execute(timeoutMs, *args) }

    override fun execute(env: Map<String, String>, timeoutMs: Duration, vararg args: String): String =
        timings.measure("simctlMs") { delegate.execute(env, timeoutMs, *args) }
}
