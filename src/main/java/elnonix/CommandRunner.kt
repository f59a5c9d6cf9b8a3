package elnonix

interface CommandRunner {
    fun execute(vararg args: String): String

    /**
     * Like [execute], but with a timeout of [timeoutMillis].
     * The default ignores the timeout.
     */
    fun execute(timeoutMillis: Long, vararg args: String): String = execute(*args)

    /**
     * Like [execute], but overlays [env] on the child process environment and uses a
     * timeout of [timeoutMillis]. The default ignores the environment.
     */
    fun execute(env: Map<String, String>, timeoutMillis: Long, vararg args: String): String =
        execute(timeoutMillis, *args)
}
