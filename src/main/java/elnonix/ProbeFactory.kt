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
      token = expectedBundleId,
      connectMs = 2000,
      readMs = 3000,
    )

  fun createProbe(baseUrl: String, expectedBundleId: String?): ListenResult =
    buildHttpProbe(baseUrl, expectedBundleId)
}
