/*
 * Singleton function object passing the port, app id and nullable SDK token to pingSdk.
 */
package elnonix

/** Function reference to [pingSdk]. */
internal object TapCheckFunction : (Int, String, String?) -> Boolean {
    override fun invoke(
        port: Int,
        appId: String,
        sdkToken: String?,
    ): Boolean = pingSdk(port, appId, sdkToken)
}
