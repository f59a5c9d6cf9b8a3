package elnonix

fun pingSdk(localPort: Int, bundleId: String, sdkToken: String?): Boolean =
    SdkProbe.isSdkReady("http://127.0.0.1:$localPort", sdkToken, bundleId, true)
