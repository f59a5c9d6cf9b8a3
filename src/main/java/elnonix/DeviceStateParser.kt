package elnonix

// Parse an idle-state JSON object into an [IosAppIdle].
// Expected shape:
// {"idle":true,"focused":true,"waitedMs":1240}
// Returns null when the JSON is malformed or "idle" is missing.
object DeviceStateParser {
    fun parseDeviceState(json: String): IosAppIdle? {
        val obj = JsonFieldReader.parseJsonObject(json) ?: return null
        // Only "idle" is required; an absent "focused" reads as false and an absent "waitedMs" as
        // 0.
        val idle = JsonFieldReader.getBoolean(obj, "idle") ?: return null
        val focused = JsonFieldReader.getBoolean(obj, "focused") ?: false
        val waitedMs = JsonFieldReader.getInt(obj, "waitedMs") ?: 0
        return IosAppIdle(idle, focused, waitedMs.toLong())
    }
}
