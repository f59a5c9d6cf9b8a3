package elnonix

/** Keyboard key element types, and which node a tap on a key should hit. */
object TextInputKeys {

/** Element type codes that are treated as keyboard keys. */
@JvmStatic
val specialKeys: Set<Int> = setOf(
    45,
    49,
    50,
    51,
    52,
    53
)

fun isSpecialKey(code: Int): Boolean = code in specialKeys

fun isSpecialKeyElement(node: IosWdaNode): Boolean = isSpecialKey(node.elementType)

/**
 * Returns [node] itself when it is a key, else the first key that is an ancestor of it, else the
 * first other key whose frame contains its frame, else [node].
 */
fun resolveKeyTarget(hierarchy: IosWdaParsedHierarchy, node: IosWdaNode): IosWdaNode {
    if (isSpecialKeyElement(node)) return node
    // The first match in node order wins, which is not necessarily the nearest ancestor.
    val ancestor = hierarchy.nodes.firstOrNull { isSpecialKeyElement(it) && hierarchy.isAncestor(node, it) }
    if (ancestor != null) return ancestor
    // Fall back to a key whose frame contains the node's frame.
    val overlapping = hierarchy.nodes.firstOrNull { isSpecialKeyElement(it) && it !== node && it.frame.contains(node.frame) }
    return overlapping ?: node
}
}
