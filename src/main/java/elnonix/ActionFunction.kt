/*
 * Callable wrapper releasing the held lifecycle's session on every invoke.
 */
package elnonix

/** Bound reference to [IosAppLifecycle.releaseSession]. */
internal class ActionFunction(
    private val lifecycle: IosAppLifecycle,
) : () -> Unit {
    override fun invoke() {
        lifecycle.releaseSession()
    }
}
