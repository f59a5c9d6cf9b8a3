package elnonix

/**
 * How an app is launched: [terminateRunning] ends a running instance first; [environment] is set in
 * the app's process; [arguments] follow the bundle id, then each of [flags] as `-key value`.
 */
data class LaunchOptions(
    val terminateRunning: Boolean = true,
    val environment: Map<String, String> = emptyMap(),
    val arguments: List<String> = emptyList(),
    val flags: Map<String, String> = emptyMap(),
)
