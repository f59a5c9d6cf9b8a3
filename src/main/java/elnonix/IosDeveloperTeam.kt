package elnonix

data class IosDeveloperTeam(
    /** The Apple Developer Team ID; must not be blank. */
    val teamId: String,
    /** Optional bundle identifier to use instead of the default one. */
    val bundleIdOverride: String?,
) {
    /**
     * Whitespace-only IDs also fail, with IllegalArgumentException at construction.
     */
    init {
        require(teamId.isNotBlank()) { "Apple Developer Team ID must not be blank" }
    }
}
