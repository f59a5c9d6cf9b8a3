package elnonix

import kotlin.time.Duration

/**
 * Drops everything after the bundle id of a `simctl launch` argument list;
 * any other argument list is returned unchanged.
 */
internal fun normalizeLaunchArgs(args: List<String>): List<String> {
    if (args.firstOrNull() != "launch") return args
    // Counts "launch" plus the optional flag.
    val optionCount = if (args.getOrNull(1) == "--terminate-running-process") 2 else 1
    // E.g. launch --terminate-running-process id -x keeps three items, launch id -x keeps two.
    return args.take(optionCount + 2) // launch [--terminate-running-process] <bundle_id>
}

/** The error for a `simctl` call that timed out. */
internal fun commandTimeoutError(args: List<String>, timeout: Duration): ProcessTimeoutException =
    ProcessTimeoutException("Process timed out after $timeout: xcrun simctl ${normalizeLaunchArgs(args).joinToString(" ")}")
