/*
 * Supplies the current wall-clock time in epoch milliseconds whenever invoked as a function.
 */
package elnonix

internal object ClockRef : () -> Long {
  override fun invoke(): Long = System.currentTimeMillis()
}
