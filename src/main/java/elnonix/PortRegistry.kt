package elnonix

import java.util.concurrent.ConcurrentHashMap

/**
 * Shared registry that tracks which port each (udid, app) pair is using.
 */
class PortRegistry {
  private data class Key(val udid: String, val appId: String)

  private val ports = ConcurrentHashMap<Key, Int>()

  fun getPort(udid: String, appId: String): Int? = ports[Key(udid, appId)]

  fun putPort(udid: String, appId: String, port: Int) {
    ports[Key(udid, appId)] = port
  }

  fun removePort(udid: String, appId: String, port: Int) {
    // Removes the entry only while it still maps to [port], so a stale caller cannot drop a port
    // another caller put in its place.
    ports.remove(Key(udid, appId), port)
  }

  companion object {
    @JvmStatic
    val shared = PortRegistry()
  }
}
