/*
 * Answers bounds and parent lookups for a parsed WDA hierarchy by tree index, mapping frames once
 * at construction and reading parents straight from the hierarchy.
 */
package elnonix

import ge.devtool.app.devicehierarchy.UiBounds
import kotlin.math.roundToInt

/**
 * [IosNodeLookup] over a parsed WDA [hierarchy], indexed by
 * [IosWdaNode.treeIndex]. Frames are rounded to whole units.
 */
internal class IosNodeBoundsIndex(
    private val hierarchy: IosWdaParsedHierarchy,
) : IosNodeLookup {
    /**
     * Negative tree indices are dropped; if indices repeat, the last node wins.
     */
    private val framesByIndex: Map<Int, Frame> =
        hierarchy.nodes.filter { it.treeIndex >= 0 }.associate { it.treeIndex to it.frame }

    override fun boundsAt(index: Int): UiBounds? {
        val frame = framesByIndex[index] ?: return null
        // Edges are rounded after summing, so x=10.4 and width=0.4 give left 10 and right 11.
        return UiBounds(
            left = frame.x.roundToInt(),
            top = frame.y.roundToInt(),
            right = (frame.x + frame.width).roundToInt(),
            bottom = (frame.y + frame.height).roundToInt(),
        )
    }

    /**
     * An out-of-range index yields -1, the same as a root.
     */
    override fun parentIndexAt(index: Int): Int = hierarchy.parents.getOrElse(index) { -1 }
}
