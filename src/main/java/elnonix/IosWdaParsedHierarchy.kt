package elnonix

/**
 * Parsed WDA hierarchy with indices for fast element lookup.
 */
data class IosWdaParsedHierarchy internal constructor(
    val nodes: List<IosWdaNode>,
    val byText: Map<String, List<IosWdaNode>> = nodes.groupBy { it.text },
    val byIdentifier: Map<String, List<IosWdaNode>> = nodes.groupBy { it.identifier },
    /**
     * `parents[i]` = index of the parent of node `i` in [nodes], or `-1` for a
     * root.
     */
    val parents: List<Int> = emptyList(),
) {
    val rootFrame: Frame? get() = nodes.firstOrNull()?.frame

    /**
     * Whether [ancestor] is a strict ancestor of [node].
     */
    fun isAncestor(node: IosWdaNode, ancestor: IosWdaNode): Boolean {
        if (ancestor.treeIndex < 0) return false
        // Parents is read by treeIndex, so treeIndex must match the node's position in nodes. An
        // index past the list's end reads as a root.
        var p = parents.getOrElse(node.treeIndex) { -1 }
        var hops = 0
        // Chain depth is bounded by the tree depth; the cap only guards
        // against a corrupt parents array looping forever.
        while (p >= 0 && hops++ < parents.size) {
            if (p == ancestor.treeIndex) return true
            p = parents[p]
        }
        return false
    }

    companion object {
        /**
         * With no parents, isAncestor is always false here, and rootFrame is null.
         */
        val empty: IosWdaParsedHierarchy = IosWdaParsedHierarchy(emptyList(), emptyMap(), emptyMap())
    }
}
