/*
 * Exposes the session's nullable hierarchy hash as a no-argument supplier function.
 */
package elnonix

/** Bound reference to [SimulatorSession.hierarchyHash]. */
internal class ValueReadFunction(
    private val session: SimulatorSession,
) : () -> String? {
    override fun invoke(): String? = session.hierarchyHash()
}
