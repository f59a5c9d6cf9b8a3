package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * iOS physical-device session that reaches the in-app SDK through the CoreDevice tunnel.
 *
 * [start] probes the SDK once and throws when it isn't reachable or isn't the expected app,
 * so scenario steps cannot continue against an unconfirmed SDK.
 */
class IosTunnelSession(
  private val port: Int = 7756,
  private val tunnel: StringTransformer = DeviceTunnelResolver(),
  private val pairingToken: String? = null,
  private val probe: (String) -> ListenResult = { given ->
    ProbeFactory.createProbe(given, pairingToken)
  },
) : Runner {
  @Volatile private var started: Boolean = false
  @Volatile var targetBundleId: String? = null
    private set
  @Volatile private var currentBaseUrl: String? = null
  val requireCurrentBaseUrl: String
    get() = checkNotNull(currentBaseUrl) { "Call ensureStarted() before reading currentBaseUrl" }

  override val isReady: Boolean
    get() = false

  override fun start(udid: String) {
    require(udid.isNotBlank()) { "iOS physical-device UDID must not be blank" }
    // The URL is resolved on every call, even when already started, so `currentBaseUrl` follows
    // the current tunnel.
    val resolved = resolveBaseUrl(udid)
      ?: throw E2eExecutionException(
        "CoreDevice tunnel for $udid is not connected. Make sure the iPhone is USB-attached, unlocked, trusted, and shows up in `xcrun devicectl list devices` with tunnelState=connected.",
      )

    // The SDK is probed only while not started. After a successful start, `onAppLaunched` or a
    // matching `matchesBundle`, later calls skip the probe until `resetStarted`.
    if (!started) {
      val result = probe(resolved)
      // With no target bundle id, any 2xx reply is accepted.
      if (!isReady(result, targetBundleId)) {
        throw E2eExecutionException(InAppSdkMessages.describeUnreachableStatus(targetBundleId, udid, result))
      }
      started = true
    }
  }

  // A launch counts as started without probing.
  override fun onAppLaunched(appId: String) {
    started = true
  }

  /**
   * Checks whether the in-app SDK reachable through the device's tunnel belongs to [bundleId],
   * and marks the session started when it does.
   */
  fun matchesBundle(udid: String, bundleId: String): Boolean {
    // Reuse the already resolved tunnel URL; otherwise resolve it now.
    val baseUrl = currentBaseUrl ?: resolveBaseUrl(udid)
      ?: return false
    val matched = isReady(probe(baseUrl), bundleId)
    if (matched) started = true
    return matched
  }

  fun resetStarted() {
    started = false
  }

  // Stores the URL as a side effect. When the tunnel gives null, the previous `currentBaseUrl` is
  // kept.
  private fun resolveBaseUrl(udid: String): String? =
    tunnel.transform(udid)
      ?.let { devicetunnelUrl -> HostUrl.buildUrl(devicetunnelUrl, port) }
      ?.also { currentBaseUrl = it }

  // The `when` has no `else`, so a new ReadinessState will not compile until it is classified
  // here.
  private fun isReady(result: ListenResult, expectedBundleId: String?): Boolean =
    when (ProbeStateMapper.classify(result, expectedBundleId)) {
      // A reply without a matching identity (UNNAMED) still counts as ready.
      ReadinessState.READY, ReadinessState.UNNAMED -> true
      ReadinessState.NOTHING_LISTENING,
      ReadinessState.NO_REPLY,
      ReadinessState.UNAUTHORIZED,
      ReadinessState.NOT_READY,
      ReadinessState.FOREIGN_APP,
      ReadinessState.MAIN_THREAD_BUSY,
      -> false
    }

  override fun onTargetChanged(appId: String?) {
    targetBundleId = appId
  }
}
