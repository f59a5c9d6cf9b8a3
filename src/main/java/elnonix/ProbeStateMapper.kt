/*
 * Maps a probe outcome and an optional expected bundle id to a readiness state, checking bundle
 * mismatch before the HTTP status.
 */
package elnonix

/**
 * Turns a [ListenResult] plus an expected bundle id into a [ReadinessState].
 */
internal object ProbeStateMapper {
  fun classify(result: ListenResult, expectedBundleId: String?): ReadinessState = when (result) {
    ListenResult.NothingListening -> ReadinessState.NOTHING_LISTENING
    ListenResult.NoReply -> ReadinessState.NO_REPLY
    is ListenResult.Reply -> {
      val identity = result.identity
      when {
        // A differing reported bundle id wins over any status, so even a 401 from another app
        // gives FOREIGN_APP.
        expectedBundleId != null && identity?.bundleId != null &&
          identity.bundleId != expectedBundleId -> ReadinessState.FOREIGN_APP
        result.httpStatus == 401 -> ReadinessState.UNAUTHORIZED
        result.httpStatus in 200..299 -> when {
          // On 2xx with an expected id but no reported bundle id (for example, a null identity),
          // the result is UNNAMED.
          expectedBundleId != null && identity?.bundleId != expectedBundleId -> ReadinessState.UNNAMED
          else -> ReadinessState.READY
        }
        else -> ReadinessState.NOT_READY
      }
    }
  }
}
