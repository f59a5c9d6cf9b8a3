/*
 * Reduces parsed app records to unique bundle IDs, drops a fixed set of IDs and any ID under a
 * hidden prefix, then puts custom apps before platform apps.
 */
package elnonix

/** Lists installed app bundle IDs without system apps, non-platform apps first. */
object SystemAppFilter {
    private val systemBundleIds: Set<String> =
        setOf(
            "com.apple.springboard",
            "com.apple.Spotlight",
            "com.elnonix.ioswda.xctrunner",
        )
    private val hiddenBundlePrefixes: List<String> =
        listOf(
            "com.apple.chrono.",
        )

    fun listAppIds(launchctlOutput: String): List<String> {
        val installed = AppRegistry.parseApps(launchctlOutput).filter { it.bundleId != null }
        // distinct keeps the first occurrence, so parse order survives.
        val userApps = installed.map { it.bundleId }.filterNot { isHiddenApp(it) }.distinct()
        val (platformApps, customApps) = userApps.partition { AppRegistry.isPlatformApp(it) }
        // partition keeps order within each group; for example [a (platform), b, c (platform)]
        // becomes [b, a, c].
        return customApps + platformApps
    }

    private fun isHiddenApp(value: String): Boolean {
        if (value in systemBundleIds) return true
        return hiddenBundlePrefixes.any { value.startsWith(it) }
    }
}
