package elnonix

import ge.devtool.app.model.wireJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Identity the in-app SDK reports about itself: the app's bundle id, its process,
 * the port it listens on and the SDK version.
 */
data class InAppSdkIdentity(
  val bundleId: String? = null,
  val pid: Int? = null,
  val processStartMs: Long? = null,
  /** Port the in-app SDK listens on. */
  val port: Int? = null,
  /** SDK version reported by the app. */
  val version: String? = null,
) {
  /**
   * This snapshot as a comparable process identity, or `null` when it carries no
   * app process (no `pid`).
   */
  val processIdentity: InAppSdkProcess?
    get() = pid?.let { InAppSdkProcess(pid = it, startMs = processStartMs) }

  companion object {
    /**
     * Parse a JSON-encoded identity payload, or return `null` when [body]
     * is null/blank, fails to parse or isn't a JSON object. Unknown keys are
     * ignored; fields that can't be read come back as `null`.
     */
    fun parse(body: String?): InAppSdkIdentity? {
      if (body.isNullOrBlank()) return null
      // Malformed JSON and a non-object root, such as an array, both yield null.
      val root = runCatching { wireJson.parseToJsonElement(body) }
        .getOrNull() as? JsonObject ?: return null
      // `jsonPrimitive` throws when the field holds an object or array, so the guard turns such a
      // field into null instead of failing the whole parse.
      fun prim(field: String) = runCatching { root[field]?.jsonPrimitive }.getOrNull()
      // A blank bundle id becomes null, so it is never compared against an expected id.
      return InAppSdkIdentity(
        bundleId = prim("bundleId")?.contentOrNull?.takeIf { it.isNotBlank() },
        pid = prim("pid")?.intOrNull,
        processStartMs = prim("processStartMs")?.longOrNull,
        port = prim("port")?.intOrNull,
        version = prim("version")?.contentOrNull,
      )
    }
  }
}
