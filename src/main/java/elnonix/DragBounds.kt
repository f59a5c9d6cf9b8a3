package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException

/**
 * Left, top, right, bottom. For example, x=10, y=20, width=100, height=50 gives (10, 20, 110, 70).
 */
fun Frame.bounds() = Rect(x, y, x + width, y + height)

// Resolves a drag on [element]: the bounds of its ancestors, nearest first, go to
// [DragResolver] together with the target's own bounds and the screen's.
fun computeDragBounds(
    element: IosWdaNode,
    hierarchy: IosWdaParsedHierarchy,
    direction: DragOptions,
): Pair<Double, Double> {
    val targetBounds = element.frame.bounds()
    // Nodes with a negative treeIndex are excluded.
    val nodesByIndex = hierarchy.nodes.filter { it.treeIndex >= 0 }.associateBy { it.treeIndex }
    val parents = hierarchy.parents
    val chain =
        generateSequence(parents.getOrNull(element.treeIndex)?.takeIf { it >= 0 }) { parents.getOrNull(it)?.takeIf { p -> p >= 0 } }
            .take(parents.size)
            .mapNotNull { nodesByIndex[it]?.frame?.bounds() }
    val screenBounds = hierarchy.rootFrame?.bounds() ?: throw E2eExecutionException("Unable to resolve iOS screen bounds for a drag")
    val fromTarget = DragResolver.resolve(targetBounds, chain, direction, screenBounds)
    return DragResolver.resolve(targetBounds, fromTarget, direction, screenBounds)
}
