/*
 * Passes element queries, assertions, hierarchy dumps and tree reads through
 * BackendRouter.withRouting as READ steps. It delegates to ElementOps, ScreenCapture or
 * ScreenTreeBuilder and returns their results unchanged. No state is kept here, so each call
 * stands alone.
 */
package elnonix

/**
 * Element reads for the live driver: every entry runs through the driver
 * as a READ step.
 */
internal class ElementAccessor(
    private val driver: BackendRouter,
    private val elements: ElementOps,
    private val capture: ScreenCapture,
    private val treeBuilder: ScreenTreeBuilder,
) {
    fun assertVisible(selector: ElementSelector) = runRead { elements.assertVisible(selector) }

    fun assertNotVisible(selector: ElementSelector) = runRead { elements.assertNotVisible(selector) }

    fun isNotVisible(selector: ElementSelector): Boolean = runRead { elements.isNotVisible(selector) }

    fun isVisible(selector: ElementSelector): Boolean = runRead { elements.isVisible(selector) }

    fun waitUntilVisible(selector: ElementSelector, timeoutMs: Long?) =
        runRead { elements.waitUntilVisible(selector, timeoutMs) }

    fun waitUntilGone(selector: ElementSelector, timeoutMs: Long?) =
        runRead { elements.waitUntilGone(selector, timeoutMs) }

    fun assertCount(selector: ElementSelector, count: Int) =
        runRead { elements.assertCount(selector, count) }

    /**
     * Long press, double tap, copy, scroll-to and type-into are also routed as READ steps here,
     * unlike the per-gesture kinds ActionDispatcher uses.
     */
    fun longPressOn(selector: ElementSelector) = runRead { elements.longPressOn(selector) }

    fun doubleTapOn(selector: ElementSelector) = runRead { elements.doubleTapOn(selector) }

    fun copyTextFrom(selector: ElementSelector) = runRead { elements.copyTextFrom(selector) }

    fun scrollTo(selector: ElementSelector) = runRead { elements.scrollTo(selector) }

    fun typeInto(selector: ElementSelector, value: String) =
        runRead { elements.typeInto(selector, value) }

    fun readText(selector: ElementSelector): String =
        runRead { elements.readText(selector) }

    fun findElements(selector: ElementSelector): List<ElementSummary> =
        runRead { elements.findElements(selector) }

    /**
     * May be null; the capture's nullable result is passed straight through.
     */
    fun dumpHierarchy(name: String): String? =
        runRead { capture.captureFailureHierarchy(name) }

    /**
     * The value becomes the tree's screen label after labelMapper. The result is null when the
     * current hierarchy has no root frame.
     */
    fun readTree(value: String): ScreenTree? =
        runRead { treeBuilder.buildTree(value) }

    /** Runs [block] through the driver as a READ step. */
    private fun <T> runRead(block: () -> T): T = driver.withRouting(StepKind.READ) { block() }
}
