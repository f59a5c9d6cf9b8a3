package elnonix

import kotlinx.serialization.json.JsonArray

/**
 * Decodes the small JSON results Dev Scenario pulls out of runner calls. An unparseable or missing
 * field yields the "no result" case (null or an empty result) rather than an exception.
 */
internal object PromptResponseParser {
    /** Parses an `{"intercepted":…}` response, or null when nothing was intercepted or the body is unreadable. */
    fun parseInterception(text: String): ActionResult? {
        val obj = JsonFieldReader.parseJsonObject(text) ?: return null
        // Only a literal true counts; a missing, null or non-boolean field means nothing was
        // intercepted.
        if (JsonFieldReader.getBoolean(obj, "intercepted") != true) return null
        return ActionResult(
            interceptedBy = JsonFieldReader.getString(obj, "interceptedBy").orEmpty(),
            interceptorCancelable = JsonFieldReader.getBoolean(obj, "interceptorCancelable"),
        )
    }

    /** Returns a response's `movedTo` array as JSON text, or null when it is absent. */
    fun parseMovedTo(text: String): String? {
        val obj = JsonFieldReader.parseJsonObject(text)
        // A movedTo that is an object, a string or null also yields null, as does an unreadable
        // body.
        return (obj?.get("movedTo") as? JsonArray)?.toString()
    }

    /**
     * Reads a `{"dismissed":…,"reason":…}` response; the reason is kept only when nothing was dismissed.
     * An unreadable body counts as not dismissed.
     */
    fun parseDismissal(text: String): IosDialogDismissal {
        val obj = JsonFieldReader.parseJsonObject(text)
        // Comparing with true folds a missing body or field into false.
        val dismissed = obj?.let { JsonFieldReader.getBoolean(it, "dismissed") } == true
        val reason = obj?.let { JsonFieldReader.getString(it, "reason") }
        return IosDialogDismissal(dismissed, reason.takeUnless { dismissed })
    }
}
