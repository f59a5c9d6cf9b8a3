package elnonix

import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers, per device and app, that the app's in-app SDK didn't answer, together with the app's
 * container stamp at that time, so a later session on the same app falls back without probing again.
 * A changed stamp (the app was reinstalled) drops the record; records last as long as this process.
 */
class SdkPairingRegistry {
    private data class Key(val device: String, val bundleId: String)

    private data class Record(val stamp: String?)

    private val records = ConcurrentHashMap<Key, Record>()

    /** Records that [bundleId] on [device] didn't answer; [stamp] identifies the installed app. */
    fun register(device: String, bundleId: String, stamp: String?) {
        records[Key(device, bundleId)] = Record(stamp)
    }

    /**
     * True when a record for [bundleId] on [device] exists and still applies: it has no stamp, or
     * [currentStamp] gives the same one. A record whose stamp no longer matches is dropped.
     */
    fun verify(device: String, bundleId: String, currentStamp: () -> String?): Boolean {
        val key = Key(device, bundleId)
        val record = records[key] ?: return false
        val stamp = record.stamp ?: return true
        if (runCatching(currentStamp).getOrNull() == stamp) return true
        records.remove(key, record)
        return false
    }

    /** Drops the record of [bundleId] on [device]. */
    fun unregister(device: String, bundleId: String) {
        records.remove(Key(device, bundleId))
    }

    /** Drops every record of [device]. */
    fun unregisterAll(device: String) {
        records.keys.removeIf { it.device == device }
    }

    companion object {
        /** The process-wide registry. */
        val instance = SdkPairingRegistry()

        /**
         * The installed app's bundle container path on simulator [udid] (`simctl get_app_container`),
         * which changes when the app is reinstalled; null when it can't be read.
         */
        fun appContainerStamp(runner: CommandRunner, udid: String, bundleId: String): String? =
            runCatching { runner.execute("get_app_container", udid, bundleId, "app").trim() }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
    }
}
