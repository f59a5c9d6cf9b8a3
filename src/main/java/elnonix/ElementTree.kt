package elnonix

import kotlin.reflect.KProperty1

/** How a [NodeMatch] relates a candidate to the matched nodes. */
enum class MatchMode(val attribute: String) {
    /** The candidate lies under (in the tree, or framed inside) a matched node. */
    ANCESTOR("ancestor");

    companion object {
        fun fromName(name: String): MatchMode =
            entries.firstOrNull { it.attribute == name || it.name == name }
                ?: throw IllegalArgumentException("Unknown selector relation: $name")
    }
}

/** The nodes (tree indices) one relational criterion matched; [index] picks one of them. */
data class NodeMatch(val mode: MatchMode, val treeIndex: List<Int>, val index: Int?)

/** The selector's relational criteria that are set: each property with the selector it holds. */
fun criteriaOf(selector: ElementSelector): List<Pair<KProperty1<ElementSelector, ElementSelector?>, ElementSelector>> =
    listOf(ElementSelector::ancestor).mapNotNull { property -> property.get(selector)?.let { property to it } }

/**
 * The part of the tree a selector's relational criteria allow: a node is in it when it meets every
 * [NodeMatch] in [matches].
 */
class ElementTree(private val lookup: IosNodeLookup, private val matches: List<NodeMatch>) {
    private val anchors: List<Pair<MatchMode, List<Int>>> =
        matches.map { it.mode to IndexedSelection.select(it.treeIndex, it.index) }

    /** Whether the node at [index] meets every criterion. */
    fun containsIndex(index: Int): Boolean = anchors.all { (mode, nodes) ->
        when (mode) {
            MatchMode.ANCESTOR -> nodes.any { it != index && (isDescendant(index, it) || isFramedIn(index, it)) }
        }
    }

    /** The [items] whose node is in the tree, each node once, in their order. */
    fun <T> filterByTree(items: List<T>, indexOf: (T) -> Int): List<T> =
        items.filter { containsIndex(indexOf(it)) }.distinctBy(indexOf)

    private fun isDescendant(index: Int, ancestor: Int): Boolean {
        var p = lookup.parentIndexAt(index)
        var hops = 0
        while (p >= 0 && hops++ < MAX_DEPTH) {
            if (p == ancestor) return true
            p = lookup.parentIndexAt(p)
        }
        return false
    }

    private fun isFramedIn(index: Int, container: Int): Boolean {
        val inner = lookup.boundsAt(index) ?: return false
        val outer = lookup.boundsAt(container) ?: return false
        return inner.left >= outer.left && inner.top >= outer.top &&
            inner.right <= outer.right && inner.bottom <= outer.bottom
    }

    private companion object {
        /** Guards against a corrupt parent chain looping forever. */
        const val MAX_DEPTH = 10_000
    }
}
