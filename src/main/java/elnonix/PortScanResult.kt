package elnonix

/**
 * Result of looking for the in-app SDK's port on a target, tagged by bundle id so callers
 * can tell the scenario's own SDK from another app's.
 */
sealed interface PortScanResult {
  /** No running app to scan. */
  data object NotRunning : PortScanResult

  /** Nothing is listening on [port]. */
  data class NotListening(val port: Int) : PortScanResult

  /** The SDK was found on [port]; [bundleId] is null when no bundle id was reported. */
  data class Found(val port: Int, val bundleId: String?) : PortScanResult

  /** The SDK on [port] belongs to another app, [bundleId]. */
  data class Foreign(val port: Int, val bundleId: String) : PortScanResult

  /** The scan couldn't tell; [reason] says why. */
  data class Unknown(val reason: String) : PortScanResult
}
