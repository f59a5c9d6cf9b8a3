package elnonix

/** Outcome of probing an app's in-app SDK port. */
sealed interface ListenResult {
    data object NothingListening : ListenResult

    data object NoReply : ListenResult

    /**
     * A reply was received; identity may still be null, so callers handle both.
     */
    data class Reply(val httpStatus: Int, val identity: InAppSdkIdentity?) : ListenResult
}
