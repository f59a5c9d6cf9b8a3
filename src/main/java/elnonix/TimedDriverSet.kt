package elnonix

/**
 * Holds the command runner, the session and the sleep functions, each wrapped through [context].
 */
class TimedDriverSet(
    driver: CommandRunner,
    session: Runner,
    sleepMs: (Long) -> Unit,
    val context: AccessibilityListener
) {
    val driver: CommandRunner = TimedSimctl(driver, context)
    val session: Runner = TimedWdaSession(session, context)
    /**
     * Here sleepMs names the constructor parameter, so pollSleepMs also wraps the raw function,
     * not this timed one.
     */
    val sleepMs: (Long) -> Unit = context.timedSleep(sleepMs, "sleepMs")
    /** The same sleep function, bound under the name `pollSleepMs`. */
    val pollSleepMs: (Long) -> Unit = context.timedSleep(sleepMs, "pollSleepMs")

    /**
     * The given runner is wrapped with the same context as session.
     */
    fun wrapSession(session: Runner): Runner = TimedWdaSession(session, context)
}
