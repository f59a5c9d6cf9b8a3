package elnonix

/** Outcome of an iOS dialog dismissal attempt. */
internal data class IosDialogDismissal(
    val dismissed: Boolean,
    val reason: String?,
)
