package elnonix

/**
 * The messages that say why an app's in-app SDK couldn't be reached. Each is one line, as it also
 * becomes the reason of the fallback warning.
 */
internal object InAppSdkMessages {

    /** Why no in-app SDK port of [appId] (null: any app) was found on simulator [udid]. */
    fun describeUnreachable(appId: String?, udid: String, result: PortScanResult): String {
        // Names the app in messages when no appId was given.
        val app = appId ?: "the app under test"
        // An exhaustive when without else: a new scan result fails to compile until it gets its
        // own message here.
        return when (result) {
            PortScanResult.NotRunning ->
                if (appId == null) {
                    "No app with the Dev Scenario in-app SDK is running on $udid: launch the app under test first."
                } else {
                    "$appId isn't running on $udid: launch it with launchApp so its in-app SDK starts."
                }
            is PortScanResult.NotListening ->
                "$app is running on $udid, but nothing listens on its in-app SDK port ${result.port}: " +
                    "the app may not include the Dev Scenario SDK, or the SDK hasn't started yet."
            is PortScanResult.Foreign ->
                "The in-app SDK on port ${result.port} of $udid belongs to ${result.bundleId}, not $app."
            is PortScanResult.Unknown ->
                "Couldn't find the in-app SDK of $app on $udid: ${result.reason}."
            is PortScanResult.Found ->
                "The in-app SDK of ${result.bundleId ?: app} on $udid listens on port ${result.port}."
        }
    }

    /** Why the in-app SDK of [bundleId] on iPhone [udid] didn't pass the `/status` probe through the tunnel. */
    fun describeUnreachableStatus(bundleId: String?, udid: String, result: ListenResult): String {
        val app = bundleId ?: "the app under test"
        // The mapped state picks the message; the raw result only supplies details such as the
        // bundle id or HTTP status.
        return when (ProbeStateMapper.classify(result, bundleId)) {
            ReadinessState.NOTHING_LISTENING ->
                "Nothing listens on the in-app SDK port of $app on $udid through the CoreDevice tunnel: " +
                    "launch the app (it must include the Dev Scenario SDK) and keep it in the foreground."
            ReadinessState.NO_REPLY ->
                "The in-app SDK of $app on $udid accepted the connection but didn't answer /status: " +
                    "the app is frozen or still starting."
            ReadinessState.UNAUTHORIZED ->
                "The in-app SDK on $udid rejected the pairing token: relaunch $app once with launchApp " +
                    "to re-pair (or set ELNONIX_SDK_TOKEN to the same value for the app and Dev Scenario)."
            // When the result isn't a Reply, the bundle id in this message reads as "null"; the
            // HTTP status below does the same.
            ReadinessState.FOREIGN_APP ->
                "Another app's in-app SDK (${(result as? ListenResult.Reply)?.identity?.bundleId}) answers on $udid, not $app."
            ReadinessState.NOT_READY ->
                "The in-app SDK of $app on $udid answered /status with HTTP ${(result as? ListenResult.Reply)?.httpStatus}."
            ReadinessState.MAIN_THREAD_BUSY ->
                "The in-app SDK of $app on $udid answers, but the app's main thread is busy."
            // Both states share one message: the SDK answered but its identity doesn't confirm
            // this app.
            ReadinessState.READY, ReadinessState.UNNAMED ->
                "The in-app SDK on $udid answered /status without confirming it belongs to $app."
        }
    }
}
