package elnonix

import ge.devtool.app.devicehierarchy.UiBounds

/** Bounds and parent of a node, by its index in the flattened tree. */
interface IosNodeLookup {
    /** The node's bounds, or null when no visible node has that index. */
    fun boundsAt(index: Int): UiBounds?

    /** The index of the node's parent, or -1 for a root or an unknown index. */
    fun parentIndexAt(index: Int): Int
}
