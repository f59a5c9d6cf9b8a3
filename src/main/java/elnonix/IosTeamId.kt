/*
 * Resolves an iOS development team id plus an optional bundle id override, preferring environment
 * variables over a one-line `teamId:bundleId` file in the home directory. writeTeamId rewrites
 * that file but keeps any bundle id already stored in it.
 */
package elnonix

import java.io.File

/** Reads the iOS team id from env or the `ios-team-id` file. */
internal object IosTeamId {
    val teamIdFile: File
        get() = File(HomeDirectory.INSTANCE.directory(), "ios-team-id")

    /** Returns team id from env only. */
    fun readTeamId(lookup: (String) -> String? = System::getenv): String? =
        lookup("ELNONIX_IOS_DEVELOPMENT_TEAM")?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Passes only for exactly ten uppercase letters or digits after trimming, so a lowercase id
     * fails.
     */
    fun isValidTeamId(value: String): Boolean =
        Regex("[A-Z0-9]{10}").matches(value.trim())

    /** Stores the team id, keeping a bundle id already saved after `:`; a blank id deletes the file. */
    fun writeTeamId(
        teamId: String,
        target: File = teamIdFile,
    ) {
        val trimmed = teamId.trim()
        if (trimmed.isEmpty()) {
            target.delete()
            return
        }
        // A missing or unreadable file gives null, so only the team id is written; for example, an
        // existing `OLD:my.bundle` with teamId NEW becomes `NEW:my.bundle`.
        val bundleId = runCatching { target.readText().trim().split(":", limit = 2).getOrNull(1) }.getOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        target.parentFile?.mkdirs()
        target.writeText(
            buildString {
                append(trimmed)
                if (bundleId != null) {
                    append(":")
                    append(bundleId)
                }
                append("\n")
            },
        )
    }

    fun resolveConfig(
        lookup: (String) -> String? = System::getenv,
        target: File = teamIdFile,
    ): IosDeveloperTeam? {
        // The environment wins outright, so the file is not read and the bundle override can come
        // only from ELNONIX_IOS_WDA_BUNDLE_ID.
        lookup("ELNONIX_IOS_DEVELOPMENT_TEAM")?.trim()?.takeIf { it.isNotBlank() }?.let { fromEnv ->
            return IosDeveloperTeam(
                teamId = fromEnv,
                bundleIdOverride = lookup("ELNONIX_IOS_WDA_BUNDLE_ID")?.trim()?.takeIf { it.isNotBlank() },
            )
        }
        if (!target.isFile) return null
        val stored = target.readText().trim()
        if (stored.isEmpty()) return null
        val parts = stored.split(":", limit = 2)
        // A blank team part, as in `:bundle`, makes the whole config null.
        val teamId = parts[0].trim().ifBlank { return null }
        val wdaBundleId = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        return IosDeveloperTeam(teamId = teamId, bundleIdOverride = wdaBundleId)
    }
}
