package elnonix

import java.util.concurrent.ConcurrentHashMap

/**
 * The apps in a simulator's `launchctl list` output, and what is known about app ids.
 *
 * `launchctl list` prints `PID Status Label` lines; an app's label is
 * `UIKitApplication:<bundle id>[<hex>][<suffix>]`, with `-` as its pid when it isn't running.
 */
object AppRegistry {
    /** An app entry of `launchctl list`: its [bundleId] and its process id, null when it has none. */
    data class App(val pid: Int?, val bundleId: String)

    private const val APP_LABEL_PREFIX = "UIKitApplication:"

    // The Dev Scenario Driver runner: it carries no in-app SDK.
    private const val DRIVER_RUNNER_SUFFIX = ".xctrunner"

    /** Bundle ids seen in a parsed `launchctl list` output. */
    private val seenApps: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * The app entries of [output] (`launchctl list`), in the order listed; other lines (the header,
     * daemons) are skipped. Each app seen is remembered for [isKnownApp].
     */
    fun parseApps(output: String): List<App> =
        output.lineSequence().mapNotNull { line ->
            val columns = line.trim().split(Regex("\\s+"), limit = 3)
            val label = columns.getOrNull(2) ?: return@mapNotNull null
            if (!label.startsWith(APP_LABEL_PREFIX)) return@mapNotNull null
            val bundleId = label.removePrefix(APP_LABEL_PREFIX).substringBefore('[').trim()
            if (bundleId.isEmpty()) return@mapNotNull null
            App(columns[0].toIntOrNull(), bundleId)
        }.toList().also { apps -> apps.forEach { seenApps.add(it.bundleId) } }

    /** True for Apple's own apps (`com.apple.…`). */
    fun isPlatformApp(bundleId: String): Boolean = bundleId.startsWith("com.apple.")

    /** True when [appId] has been seen in a parsed `launchctl list` output. */
    fun isKnownApp(appId: String): Boolean = appId in seenApps

    /** True for apps that can't carry the in-app SDK: Apple's apps and the Driver runner. */
    fun isIgnored(bundleId: String): Boolean =
        isPlatformApp(bundleId) || bundleId.endsWith(DRIVER_RUNNER_SUFFIX)
}
