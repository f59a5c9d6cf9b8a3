package elnonix

/**
 * Builds the probe that checks whether the in-app SDK behind a base URL is reachable.
 */
internal object ProbeFactory {
  /**
   * HTTP probe of [baseUrl] with short connect and total timeouts.
   */
  private fun buildHttpProbe(baseUrl: String, pairingToken: String?): ListenResult =
    SdkProbe.request(
      baseUrl = baseUrl,
      token = pairingToken,
      connectMs = 2000,
      readMs = 3000,
    )

  /**
   * Each probe is one HTTP request: at most 2000 ms to connect and 3000 ms to read.
   */
  fun createProbe(baseUrl: String, pairingToken: String?): ListenResult =
    buildHttpProbe(baseUrl, pairingToken)
}
