package elnonix

/** Bound reference to [SimulatorSession.runCommand]. */
internal class EntryBuilderFunction(
    private val session: SimulatorSession,
) : (String, List<String>) -> DriverResult {
    override fun invoke(
        appId: String,
        command: List<String>,
    ): DriverResult = session.launchWithArguments(appId, command)
}
