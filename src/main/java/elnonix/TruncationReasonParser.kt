package elnonix

// Regex-based parser for `"truncated": true` + `"truncatedReason": "..."` in JSON responses.
// Returns the reason when the response is marked truncated, otherwise null.
internal object TruncationReasonParser {

    private val TRUNCATED_PATTERN = Regex(""""truncated"\s*:\s*true""")
    private val TRUNCATED_REASON_PATTERN = Regex(""""truncatedReason"\s*:\s*"([^"\\]*)"""")

    fun extractTruncatedReason(json: String): String? {
        val truncatedIdx = json.indexOf(""""truncated"""")
        // The search for true starts at the first "truncated" key. The quoted pattern does not
        // match "truncatedReason".
        if (truncatedIdx < 0 || TRUNCATED_PATTERN.find(json, truncatedIdx) == null) return null
        // A reason containing quotes or backslashes does not match, so it is reported as "no
        // reason given".
        val reasonMatch = TRUNCATED_REASON_PATTERN.find(json)
        return reasonMatch?.groupValues?.get(1) ?: "no reason given"
    }
}
