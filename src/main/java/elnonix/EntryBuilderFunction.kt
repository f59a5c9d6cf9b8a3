/*
 * Adapts a session to a function type, passing the app id and files to keep to clearDataViaSdk
 * unchanged.
 */
package elnonix

/** Bound reference to [SimulatorSession.clearDataViaSdk]. */
internal class EntryBuilderFunction(
    private val session: SimulatorSession,
) : (String, List<String>) -> DriverResult {
    override fun invoke(
        appId: String,
        keepFiles: List<String>,
    ): DriverResult = session.clearDataViaSdk(appId, keepFiles)
}
