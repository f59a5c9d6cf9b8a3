package elnonix

/** Bound reference to [SimulatorSession.computeAppHash]. */
internal class ValueReadFunction(
    private val session: SimulatorSession,
) : () -> String? {
    override fun invoke(): String? = session.hierarchyHash()
}
