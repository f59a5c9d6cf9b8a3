package elnonix

/**
 * Finds where the running in-app SDK listens on a target.
 */
interface PortDiscovery {
  /** Find the SDK port that [bundleId] should be listening on. */
  fun discover(udid: String, bundleId: String): PortScanResult

  /** Find the SDK port on this target when the caller doesn't know which bundle to expect. */
  fun discoverBundle(udid: String): PortScanResult

  /** Cheap TCP probe: is anything bound to [port] on [host]? */
  fun isListening(port: Int, host: String = localhost): Boolean = PortDiscoveryUtils.isPortOpen(host, port)

  companion object {
    // A literal IPv4 loopback address, so the probe never depends on name resolution.
    private const val localhost = "127.0.0.1"
  }
}
