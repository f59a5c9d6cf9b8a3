package elnonix

/** Outcome of an iOS dialog dismissal attempt. */
data class IosDialogDismissal(
    val dismissed: Boolean,
    val reason: String?,
)
