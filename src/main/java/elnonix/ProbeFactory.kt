package elnonix

/**
 * Builds the probe that checks whether the in-app SDK behind a base URL is reachable.
 */
internal object ProbeFactory {
  /**
   * HTTP probe of [baseUrl] with short connect and total timeouts.
   */
  private fun buildHttpProbe(baseUrl: String, expectedBundleId: String?): ListenResult =
    SdkProbe.request(
      baseUrl = baseUrl,
      expectedBundleId = expectedBundleId,
      connectTimeoutMs = 2000,
      totalTimeoutMs = 3000,
    )

  fun createProbe(baseUrl: String, expectedBundleId: String?): ListenResult =
    buildHttpProbe(baseUrl, expectedBundleId)
}
