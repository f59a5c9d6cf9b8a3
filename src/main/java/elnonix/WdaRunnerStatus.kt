package elnonix

/** Version and udid reported by a runner's `/status` endpoint. */
data class WdaRunnerStatus(
    val version: String? = null,
    val udid: String? = null,
) {
    companion object {
        /**
         * Extracts version and device id from a `/status` JSON body. Returns null
         * unless the body contains both a "version" and a "driver" key; a blank
         * udid is reported as null.
         */
        fun parse(body: String): WdaRunnerStatus? {
            // Key names act as a cheap signature of this driver; they may match anywhere in the
            // body, including inside values.
            if (!body.contains("\"version\"") || !body.contains("\"driver\"")) return null
            val version = versionPattern.find(body)?.groupValues?.get(1)
            val udid = udidPattern.find(body)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }
            return WdaRunnerStatus(version = version, udid = udid)
        }
    }
}
