package elnonix

/**
 * Outcome of a driver run. [Done.firstFailure] is the first recorded failure, or null when there was
 * none. [SdkGone] means the driver's SDK went away.
 */
sealed interface DriverResult {
  data class Done(val firstFailure: String?) : DriverResult
  /**
   * Carries no data, so a single shared instance is enough; match it with `is`.
   */
  data object SdkGone : DriverResult
}
