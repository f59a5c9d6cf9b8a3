/*
 * Exposes the router's isAbsentOnTruncated check as a no-argument Boolean function.
 */
package elnonix

/** Bound reference to [BackendRouter.isAbsentOnTruncated]. */
internal class ReadyCheckFunction(
    private val router: BackendRouter,
) : () -> Boolean {
    override fun invoke(): Boolean = router.isAbsentOnTruncated()
}
