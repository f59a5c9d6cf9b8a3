package elnonix

/**
 * Identity of a running app process, used to detect that the app behind a bundle
 * id was relaunched.
 */
data class InAppSdkProcess(
    val pid: Int,
    val startMs: Long?,
)
