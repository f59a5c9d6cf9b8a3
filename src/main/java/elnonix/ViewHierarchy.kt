package elnonix

/**
 * The raw JSON view hierarchy dump captured from the iOS app, with its token, truncation reason and
 * web-loading warning. The parsed tree is built lazily when a caller first needs it.
 */
class ViewHierarchy(val rawJson: String, finder: ElementFinder) {
  /** The dump's token from its trailing `,"tok":"…"` pair, or null. */
  val token: String? = if (HierarchyParser.isAgentFormat(rawJson)) extractToken(rawJson) else null

  /** Why the transport had to trim the dump, or null when the dump is whole. */
  val truncationReason: String? = TruncationReasonParser.extractTruncatedReason(rawJson)

  /**
   * A warning when a web page on the screen was still loading during the read. Null otherwise.
   */
  val webLoadingWarning: String? = when {
    // A plain substring match anywhere in the dump, and only for agent-format dumps.
    HierarchyParser.isAgentFormat(rawJson) && rawJson.contains("\"w\":2") ->
      "a web page on screen was still loading"
    else -> null
  }

  /** The parsed tree, built on first access and memoised across callers. */
  val tree: IosWdaParsedHierarchy by lazy { finder.snapshotFromString(rawJson) }

  companion object {
    /**
     * The transport appends its dump token in a `,"tok":"…"` pair; only the last 64 characters are
     * scanned for it.
     */
    private val TOKEN_SUFFIX = Regex(",\"tok\":\"([0-9a-f]+)\"")

    /**
     * Only the tail is searched. For a 1000-character dump the search starts at 936, and shorter
     * dumps are searched from 0.
     */
    private fun extractToken(rawJson: String): String? =
      TOKEN_SUFFIX.find(rawJson, (rawJson.length - 64).coerceAtLeast(0))?.groupValues?.get(1)

    /**
     * Whether [rawJson] is a short `"unchanged":true` answer naming [lastToken], meaning the previous
     * dump still holds. Anything else is a full dump.
     */
    fun isUnchanged(rawJson: String, lastToken: String?): Boolean {
      // Any answer of 512 characters or more counts as a full dump. The token is matched with its
      // quotes, so a prefix of it doesn't match.
      if (lastToken == null || rawJson.length >= 512) return false
      return rawJson.contains("\"unchanged\":true") && rawJson.contains("\"${lastToken}\"")
    }
  }
}
