package elnonix

import kotlin.time.Duration

interface CommandRunner {
    /**
     * Both defaulted overloads end here, so overriding only this one ignores timeouts and
     * environments.
     */
    fun execute(vararg args: String): String

    /**
     * Like [execute], but with a timeout of [timeout].
     * The default ignores the timeout.
     */
    fun execute(timeout: Duration, vararg args: String): String = execute(*args)

    /**
     * Like [execute], but overlays [env] on the child process environment and uses a
     * timeout of [timeout]. The default ignores the environment.
     */
    fun execute(env: Map<String, String>, timeout: Duration, vararg args: String): String =
        execute(timeout, *args)
}
