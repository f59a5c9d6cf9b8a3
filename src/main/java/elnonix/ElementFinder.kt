/*
 * Turns a parsed node tree into a snapshot of elements with positive area inside a root frame, and
 * answers selector queries against that snapshot. Each kept element carries its source index, so
 * the full parent list stays usable for tree checks. findFirst and findAll both go through
 * selectCandidates, which picks a base list by text, name or identifier, then filters it and, when
 * an accessibility tree is built for the selector, narrows the list to it. Ancestor selectors
 * resolve by calling selectCandidates again.
 */
package elnonix

import ge.devtool.app.devicehierarchy.UiBounds

/** Builds a snapshot + finds elements in that snapshot (no device calls). */
class ElementFinder {
    /** Parses [json] into a node tree and builds a snapshot from it. */
    fun snapshotFromString(json: String): IosWdaParsedHierarchy =
        buildSnapshot(HierarchyParser.parse(json))

    /**
     * The root is the first node's frame if it has positive area, else the largest visible node.
     * For example, a 0x0 first node with visible 100x50 (5000) and 80x80 (6400) nodes gives the
     * 80x80 frame. The area is a Long product, so large sizes do not overflow Int. With no visible
     * node the result is the empty hierarchy.
     */
    fun buildSnapshot(nodeTree: NodeTree): IosWdaParsedHierarchy {
        val oldNodes = nodeTree.nodes
        val hidden = computeHiddenFlags(oldNodes)
        val visibleSrcIndices = oldNodes.indices.filter { oldNodes[it].bounds.width > 0 && oldNodes[it].bounds.height > 0 }
        val firstSnapshotBounds = oldNodes.firstOrNull()?.bounds
        val root = if (firstSnapshotBounds != null && firstSnapshotBounds.width > 0 && firstSnapshotBounds.height > 0) {
            toFrame(firstSnapshotBounds)
        } else {
            val largest = visibleSrcIndices
                .maxByOrNull { oldNodes[it].bounds.width.toLong() * oldNodes[it].bounds.height }
                ?: return IosWdaParsedHierarchy.empty
            toFrame(oldNodes[largest].bounds)
        }
        val nodes = visibleSrcIndices
            .map { toElement(oldNodes[it], hidden[it], it) }
            .filter { it.frame.intersects(root) }
        // Parents cover every source node, not just kept ones, because treeIndex is a source
        // index.
        val srcParents = oldNodes.map { it.parentIndex }
        return IosWdaParsedHierarchy(nodes, parents = srcParents)
    }

    /**
     * A null or negative index selects the first candidate, and an out-of-range index gives null.
     */
    fun findFirst(hierarchy: IosWdaParsedHierarchy, selector: ElementSelector): IosWdaNode? =
        selectCandidates(hierarchy, selector).getOrNull(selector.index?.coerceAtLeast(0) ?: 0)

    /**
     * Unlike findFirst, a negative index is not clamped, so it yields an empty list.
     */
    fun findAll(hierarchy: IosWdaParsedHierarchy, selector: ElementSelector): List<IosWdaNode> {
        val candidates = selectCandidates(hierarchy, selector)
        val idx = selector.index
        return if (idx != null) listOfNotNull(candidates.getOrNull(idx)) else candidates
    }

    /**
     * Uses the first alias, or the number as text when the type has none.
     */
    fun getTypeName(type: Int): String = AccessibilityRoles.getRoleAliases()[type]?.firstOrNull() ?: type.toString()

    /**
     * One forward pass works because a parent with a lower index already has its final flag. A
     * parent at or after i, or -1, leaves the node unhidden. Example: node 0 labelled "A", node 1
     * under 0, and node 2 under 1 makes nodes 1 and 2 hidden.
     */
    private fun computeHiddenFlags(nodes: List<UiNode>): BooleanArray {
        val hidden = BooleanArray(nodes.size)
        for (i in nodes.indices) {
            val p = nodes[i].parentIndex
            if (p in 0 until i) {
                hidden[i] = hidden[p] || nodes[p].elementType == 58 || nodes[p].accessibilityLabel.isNotEmpty()
            }
        }
        return hidden
    }

    private fun toFrame(b: UiBounds) = Frame(b.left, b.top, b.width, b.height)

    private fun toElement(n: UiNode, hidden: Boolean, treeIndex: Int) = IosWdaNode(
        text = n.text,
        identifier = n.identifier,
        frame = toFrame(n.bounds),
        elementType = n.elementType,
        isEnabled = n.enabled,
        isSelected = n.selected,
        hasFocus = n.focused,
        placeholderValue = n.placeholderValue.ifBlank {
            // A blank placeholder falls back to the accessibility label only for special key
            // types.
            if (TextInputKeys.isSpecialKey(n.elementType)) n.accessibilityLabel else ""
        },
        value = n.value,
        isWeb = hidden,
        accessibilityLabel = n.accessibilityLabel,
        treeIndex = treeIndex,
        underKeyboard = n.underKeyboard
    )

    /**
     * Text takes precedence over name, and name over identifier, for the base list. Without a tree
     * only applyFilters runs. With one, nodes with a negative treeIndex or an index absent from
     * the tree are dropped.
     */
    private fun selectCandidates(h: IosWdaParsedHierarchy, s: ElementSelector): List<IosWdaNode> {
        val base = when {
            s.text != null -> h.byText[s.text] ?: emptyList()
            s.name != null -> candidatesByName(h, s.name)
            s.identifier != null -> h.byIdentifier[s.identifier] ?: emptyList()
            else -> h.nodes
        }
        val tree = toAccessibilityTree(h, s) { selectCandidates(h, it) } ?: return applyFilters(base, h, s)
        return applyFilters(base, h, s).filter { it.treeIndex >= 0 && tree.containsIndex(it.treeIndex) }
            .let { tree.filterByTree(it) { node -> node.treeIndex } }
    }

    /**
     * An exact identifier hit wins. Otherwise the last '/' or '.' segment is compared, so
     * "com.app.login" matches "login".
     */
    private fun candidatesByName(h: IosWdaParsedHierarchy, name: String): List<IosWdaNode> =
        h.byIdentifier[name] ?: h.nodes.filter {
            it.identifier == name ||
                it.identifier.substringAfterLast('/') == name ||
                it.identifier.substringAfterLast('.') == name
        }

    /**
     * A node passes the ancestor check if a chosen ancestor is its tree ancestor or its frame
     * contains the node's frame. Nodes of type 2 are never returned.
     */
    private fun applyFilters(base: List<IosWdaNode>, h: IosWdaParsedHierarchy, s: ElementSelector): List<IosWdaNode> {
        val ancestors = s.ancestor?.let { selector ->
            IndexedSelection.select(selectCandidates(h, selector), selector.index)
        }
        // The regex compiles at most once per call, and only when some node reaches the pattern
        // check.
        val compiledPattern = s.pattern?.let { pattern -> lazy(LazyThreadSafetyMode.NONE) { Regex(pattern) } }
        return base.filter { n ->
            n.elementType != 2 &&
            matches(n, s, compiledPattern) &&
                (ancestors == null || ancestors.any { h.isAncestor(n, it) || it.frame.contains(n.frame) })
        }
    }

    /**
     * A selector with no criteria fails both final checks, so it matches nothing.
     */
    private fun matches(n: IosWdaNode, s: ElementSelector, compiledPattern: kotlin.Lazy<Regex>?): Boolean =
        (s.text == null || n.text == s.text) &&
            matchesPattern(n, compiledPattern) && matchesContainsText(n, s) &&
            matchesIdentity(n, s) &&
            matchesState(n, s) &&
            (hasAnyCriteria(s) || hasOnlyStateCriteria(s))

    private fun matchesPattern(n: IosWdaNode, compiledPattern: kotlin.Lazy<Regex>?): Boolean =
        compiledPattern?.value?.containsMatchIn(n.text) ?: true

    private fun matchesContainsText(n: IosWdaNode, s: ElementSelector): Boolean =
        s.containsText?.let { containsText(n, it) } ?: true

    /**
     * exactText is ignored whenever another criterion is present. The label can match through the
     * accessibility label only for non-text roles.
     */
    private fun matchesIdentity(n: IosWdaNode, s: ElementSelector): Boolean =
        (s.name == null || matchesName(n, s.name)) &&
        (s.identifier == null || n.identifier == s.identifier) &&
        (s.label == null || n.placeholderValue == s.label ||
            (n.elementType !in AccessibilityRoles.getTextRoles() && n.accessibilityLabel == s.label)) &&
        (s.exactText == null || hasCriteria(s) || n.text == s.exactText || n.identifier == s.exactText)

    private fun matchesState(n: IosWdaNode, s: ElementSelector): Boolean =
        (s.typeName == null || matchesTypeName(n, s.typeName)) &&
        (s.enabled == null || n.isEnabled == s.enabled) &&
        (s.interactive == null || isInteractive(n) == s.interactive) &&
        (s.hasArea == null || ((n.frame.width > 0 && n.frame.height > 0) == s.hasArea))

    private fun matchesName(n: IosWdaNode, name: String): Boolean =
        n.identifier == name ||
            n.identifier.substringAfterLast('/') == name ||
            n.identifier.substringAfterLast('.') == name

    /**
     * "7" matches type 7 exactly, while any other text matches as a case-insensitive substring of
     * an alias.
     */
    private fun matchesTypeName(n: IosWdaNode, raw: String): Boolean {
        val typeName = raw.lowercase()
        return n.elementType.toString() == typeName ||
            (AccessibilityRoles.getRoleAliases()[n.elementType] ?: emptyList()).any { it.contains(typeName, ignoreCase = true) }
    }

    private fun hasCriteria(s: ElementSelector) =
        s.text != null || s.containsText != null || s.name != null || s.identifier != null ||
            s.pattern != null || s.label != null

    private fun hasAnyCriteria(s: ElementSelector) =
        hasCriteria(s) || s.exactText != null

    private fun hasOnlyStateCriteria(s: ElementSelector) =
        s.text == null && s.containsText == null && s.pattern == null && s.name == null &&
            s.identifier == null && s.exactText == null &&
            (s.typeName != null || s.enabled != null || s.interactive != null || s.hasArea != null ||
                ElementPredicate.hasOtherStateCriteria(s))

    private fun isInteractive(n: IosWdaNode): Boolean =
        n.isEnabled && n.elementType in AccessibilityRoles.getInteractiveRoles()

    private fun containsText(n: IosWdaNode, t: String) =
        n.text.contains(t, ignoreCase = true) || n.identifier.contains(t, ignoreCase = true)

    private companion object
}
