package elnonix

/** The public Screen Tree: the labelled elements of one screen, in hierarchy order. */
data class ScreenTree(
    val screen: String,
    val width: Int,
    val height: Int,
    val elements: List<TreeNode>,
)

/** One element of a [ScreenTree]; [bounds] are `[left, top, right, bottom]` in points. */
data class TreeNode(
    val id: String?,
    val text: String?,
    val bounds: List<Int>,
    val enabled: Boolean,
    /** The element lies inside a web view (or inside a labelled element). */
    val web: Boolean,
)
