package elnonix

/**
 * Element reads for the live driver: every entry runs through the driver
 * as a READ step.
 */
internal class ElementAccessor(
    private val driver: BackendRouter,
    private val elements: ElementOps,
    private val lookup: ScreenCapture,
    private val treeBuilder: ScreenTreeBuilder,
) {
    fun activate(selector: ElementSelector) = runRead { elements.activate(selector) }

    fun deactivate(selector: ElementSelector) = runRead { elements.deactivate(selector) }

    fun isEnabled(selector: ElementSelector): Boolean = runRead { elements.isEnabled(selector) }

    fun isVisible(selector: ElementSelector): Boolean = runRead { elements.isVisible(selector) }

    fun setTimeout(selector: ElementSelector, timeoutMs: Long?) =
        runRead { elements.setTimeout(selector, timeoutMs) }

    fun clearTimeout(selector: ElementSelector, timeoutMs: Long?) =
        runRead { elements.clearTimeout(selector, timeoutMs) }

    fun setIndex(selector: ElementSelector, offset: Int) =
        runRead { elements.setIndex(selector, offset) }

    fun focus(selector: ElementSelector) = runRead { elements.focus(selector) }

    fun expand(selector: ElementSelector) = runRead { elements.expand(selector) }

    fun collapse(selector: ElementSelector) = runRead { elements.collapse(selector) }

    fun select(selector: ElementSelector) = runRead { elements.select(selector) }

    fun setText(selector: ElementSelector, value: String) =
        runRead { elements.setText(selector, value) }

    fun readText(selector: ElementSelector): String =
        runRead { elements.readText(selector) }

    fun readChildren(selector: ElementSelector): List<ElementSummary> =
        runRead { elements.readChildren(selector) }

    fun lookupString(value: String): String? =
        runRead { lookup.captureFailureHierarchy(value) }

    fun readTree(value: String): ScreenTree? =
        runRead { treeBuilder.buildTree(value) }

    /** Runs [block] through the driver as a READ step. */
    private fun <T> runRead(block: () -> T): T = driver.withRouting(StepKind.READ) { block() }
}
