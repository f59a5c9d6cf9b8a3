package elnonix

/**
 * Builds the `http://host:port` form, bracketing bare IPv6 literals.
 *
 * Pure function — no state, no IO.
 */
internal object HostUrl {
    internal fun buildUrl(host: String, port: Int): String {
        val formatted = if (":" in host && !host.startsWith("[")) "[$host]" else host
        return "http://$formatted:$port"
    }
}
