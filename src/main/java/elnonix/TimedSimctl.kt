package elnonix

private class TimedSimctl(
    private val delegate: CommandRunner,
    private val timings: AccessibilityListener,
) : CommandRunner {
    override fun execute(vararg args: String): String =
        timings.time("simctlMs") { delegate.execute(*args) }

    override fun execute(timeoutMs: Long, vararg args: String): String =
        timings.time("simctlMs") { delegate.execute(timeoutMs, *args) }

    override fun execute(env: Map<String, String>, timeoutMs: Long, vararg args: String): String =
        timings.time("simctlMs") { delegate.execute(env, timeoutMs, *args) }
}
