package elnonix

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Shared port checks, launchctl calls and bundle-id lookup for [PortDiscovery] implementations.
 */
internal object PortDiscoveryUtils {

  private val launchctlTimeout = 8.toDuration(DurationUnit.SECONDS)

  /**
   * Fetch the bundle id reported by the in-app SDK listening on 127.0.0.1:[port],
   * probing it with the pairing [token].
   */
  fun fetchBundleId(port: Int, token: String?): String? {
    val result = SdkProbe.request(baseUrl = "http://127.0.0.1:$port", token = token)
    // Any result other than a reply, or a reply without identity, gives null.
    return (result as? ListenResult.Reply)?.identity?.bundleId
  }

  /**
   * Check whether a TCP port is open on the given host.
   */
  @JvmStatic
  fun isPortOpen(host: String, port: Int): Boolean =
    try {
      // Connects time out after 800 ms. Refused or timed-out connects throw IOException and give
      // false. A port outside 0..65535 throws IllegalArgumentException, which is not caught.
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), 800)
      }
      true
    } catch (e: IOException) {
      false
    }

  /**
   * Run a `launchctl` subcommand inside [simulatorUdid] and return its stdout, or null.
   */
  fun runLaunchctl(simulatorUdid: String, args: List<String>): String? {
    // `args` must be non-empty, because both log lines read `args.first()`. A run that fails or
    // times out is logged and returns null.
    val out = runCatching {
      ProcessRunner.runBlocking(
        listOf("xcrun", "simctl", "spawn", simulatorUdid, "launchctl") + args,
        timeout = launchctlTimeout,
      )
    }.onFailure { e ->
      AppLogger.w("InAppSdkPortDiscovery", "launchctl ${args.first()} on $simulatorUdid failed: ${e::class.simpleName}: ${e.message}")
    }.getOrNull() ?: return null
    if (out.isSuccess) return out.stdout
    // Only the first 200 characters of stderr are logged.
    AppLogger.w("InAppSdkPortDiscovery", "launchctl ${args.first()} on $simulatorUdid exited ${out.exitCode}: ${out.stderr.take(200)}")
    return null
  }
}
