package elnonix

fun pingSdk(localPort: Int, sdkToken: String, bundleId: String?): Boolean =
    SdkProbe.isSdkReady("http://127.0.0.1:$localPort", bundleId, sdkToken, true)
