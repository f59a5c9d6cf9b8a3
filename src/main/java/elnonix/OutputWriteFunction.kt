/*
 * Adapts a session to a one-string callback, passing each text to onAppLaunched.
 */
package elnonix

/** Bound reference to [SimulatorSession.onAppLaunched]. */
internal class OutputWriteFunction(
    private val session: SimulatorSession,
) : (String) -> Unit {
    override fun invoke(text: String) {
        session.onAppLaunched(text)
    }
}
