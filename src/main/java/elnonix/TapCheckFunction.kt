package elnonix

/** Function reference to [pingSdk]. */
internal object TapCheckFunction : (Int, String, String?) -> Boolean {
    override fun invoke(
        timeoutSeconds: Int,
        appId: String,
        element: String?,
    ): Boolean = pingSdk(timeoutSeconds, appId, element)
}
