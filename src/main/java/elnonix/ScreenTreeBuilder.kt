/*
 * Reads a fresh hierarchy from screenProvider on each call and builds a ScreenTree from it. Only
 * nodes with an identifier or text are kept.
 */
package elnonix

import kotlin.math.roundToInt

/** Converts the hierarchy snapshot into a [ScreenTree]. */
internal class ScreenTreeBuilder(
    private val screenProvider: () -> IosWdaParsedHierarchy,
    private val labelMapper: (String) -> String,
) {

    fun buildTree(screen: String): ScreenTree? {
        val hierarchy = screenProvider()
        // With no root frame there are no screen dimensions, so no tree is built.
        val root = hierarchy.rootFrame ?: return null

        val screenLabel = labelMapper(screen)
        val width = root.width.roundToInt()
        val height = root.height.roundToInt()

        val elements = hierarchy.nodes.mapNotNull { node ->
            buildElement(node)
        }

        return ScreenTree(screenLabel, width, height, elements)
    }

    private fun buildElement(node: IosWdaNode): TreeNode? {
        val id = node.identifier.takeIf { it.isNotBlank() }
        // A blank text falls back to the placeholder, and a blank placeholder leaves no text.
        val text = node.text.ifBlank { node.placeholderValue }.takeIf { it.isNotBlank() }
        if (id == null && text == null) return null

        // Bounds are left, top, right, bottom, each rounded. For example, frame 10.4, 20.6, 100×50
        // gives [10, 21, 110, 71].
        val bounds = listOf(
            node.frame.x,
            node.frame.y,
            node.frame.x + node.frame.width,
            node.frame.y + node.frame.height,
        ).map { it.roundToInt() }

        return TreeNode(
            id = id,
            text = text,
            bounds = bounds,
            enabled = node.isEnabled,
            web = node.isWeb,
        )
    }
}
