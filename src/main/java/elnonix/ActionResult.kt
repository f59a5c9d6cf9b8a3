package elnonix

/**
 * What the in-app SDK reports when a system dialog intercepted a tap or press: the dialog
 * ([interceptedBy], e.g. its title) and whether it offers a way to dismiss it (null when the SDK
 * didn't say).
 */
data class ActionResult(
    val interceptedBy: String,
    val interceptorCancelable: Boolean?,
)
