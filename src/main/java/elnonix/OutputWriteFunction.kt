package elnonix

/** Bound reference to [SimulatorSession.writeOutput]. */
internal class OutputWriteFunction(
    private val session: SimulatorSession,
) : (String) -> Unit {
    override fun invoke(text: String) {
        session.onAppLaunched(text)
    }
}
