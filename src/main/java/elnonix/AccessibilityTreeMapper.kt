/*
 * Turns each criterion of a selector into a node match over a parsed iOS hierarchy and wraps the
 * matches with a bounds index.
 */
package elnonix

/** Maps captured UI tree nodes to the public Accessibility Tree shape. */
fun toAccessibilityTree(
    hierarchy: IosWdaParsedHierarchy,
    selector: ElementSelector,
    resolveNodes: (ElementSelector) -> List<IosWdaNode>,
): ElementTree? {
    // A selector with no criteria yields null, not an empty tree.
    val criteria = criteriaOf(selector).takeIf { it.isNotEmpty() } ?: return null
    val matched =
        criteria.map { (attribute, value) ->
            val matchMode = MatchMode.fromName(attribute.name)
            val nodes = resolveNodes(value)
            // Negative tree indices are dropped before the match is built.
            val treeIndex = nodes.map { it.treeIndex }.filter { it >= 0 }
            NodeMatch(matchMode, treeIndex, value.index)
        }
    return ElementTree(IosNodeBoundsIndex(hierarchy), matched)
}
