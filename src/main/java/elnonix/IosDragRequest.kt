package elnonix

/** Timing of an iOS press-and-drag gesture. */
data class IosDragRequest(
    val pressSeconds: Double,
    val holdSeconds: Double,
    val moveSeconds: Double? = null,
    val longPress: Boolean = false,
)
