package elnonix

/**
 * The element assertions, reads and element-targeted steps behind [ElementAccessor]. Lookups wait
 * through [settleWaiter] for up to [timeoutMs]; [readyCheck] tells an absence check on a truncated
 * in-app SDK tree whether it may read the whole screen instead (see [BackendRouter.isAbsentOnTruncated]).
 */
internal class ElementOps(
    private val hierarchy: SessionContext,
    private val settleWaiter: IosElementFinder,
    private val sleep: (Long) -> Unit,
    private val timeoutMs: Long,
    private val readyCheck: () -> Boolean,
) {
    /**
     * A getter, so each call reads the context's current driver rather than one captured at
     * construction.
     */
    private val driver: IosBridge get() = hierarchy.driver

    /** Asserts that [selector] matches a visible element, waiting up to the session timeout. */
    fun assertVisible(selector: ElementSelector) {
        settleWaiter.findNode(selector, timeoutMs)
    }

    /** Asserts that [selector] matches no visible element, waiting up to the session timeout for it to go. */
    fun assertNotVisible(selector: ElementSelector) {
        settleWaiter.waitUntilHidden(selector, timeoutMs, readyCheck)
    }

    /** Whether [selector] matches no visible element right now. */
    fun isNotVisible(selector: ElementSelector): Boolean = !isVisible(selector)

    /** Whether [selector] matches a visible element right now; no waiting. */
    fun isVisible(selector: ElementSelector): Boolean =
        when (settleWaiter.probeVisibility(selector).path) {
            IosElementFinder.ProbeResult.FOUND -> true
            IosElementFinder.ProbeResult.NOT_FOUND -> false
            // The SDK couldn't answer for the whole screen: look in the hierarchy once.
            else -> runCatching { settleWaiter.findLookup(selector, 0L) }.isSuccess
        }

    /** Waits up to [timeoutMs] (the session timeout when null) for [selector] to match a visible element. */
    fun waitUntilVisible(selector: ElementSelector, timeoutMs: Long?) {
        settleWaiter.findNode(selector, timeoutMs ?: this.timeoutMs)
    }

    /** Waits up to [timeoutMs] (the session timeout when null) for [selector] to match no visible element. */
    fun waitUntilGone(selector: ElementSelector, timeoutMs: Long?) {
        settleWaiter.waitUntilHidden(selector, timeoutMs ?: this.timeoutMs, readyCheck)
    }

    /** Asserts that [selector] matches exactly [count] elements, polling up to the session timeout. */
    fun assertCount(selector: ElementSelector, count: Int) {
        hierarchy.startApp()
        val deadline = System.currentTimeMillis() + timeoutMs
        var attempt = 0
        while (true) {
            // Only the first read may reuse a cached list; later attempts need a fresh dump or the
            // count could never change.
            val found = hierarchy.elementFinder.findAll(hierarchy.getElementList(allowCached = attempt == 0), selector).size
            if (found == count) return
            val remaining = deadline - System.currentTimeMillis()
            // Checked after a read, so even a zero timeout counts the elements once.
            if (remaining <= 0) {
                throw AssertionError(
                    "Expected $count iOS elements matching ${SelectorFormatter.elementLabel(selector)}, found $found",
                )
            }
            // Waits 250, 500, 1000, 2000, 2000… ms, each clipped to the time left so the last read
            // falls at the deadline.
            sleep(Backoff.delay(attempt, 250L).coerceAtMost(remaining))
            attempt++
        }
    }

    /** Long-presses the element [selector] matches for one second. */
    fun longPressOn(selector: ElementSelector) {
        val node = settleWaiter.findNode(selector, timeoutMs)
        driver.longPress(node.centerX, node.centerY, 1.0, hierarchy.logs)
    }

    /** Taps the element [selector] matches twice in quick succession. */
    fun doubleTapOn(selector: ElementSelector) {
        val node = settleWaiter.findNode(selector, timeoutMs)
        driver.tap(node.centerX, node.centerY, hierarchy.logs)
        sleep(50L)
        driver.tap(node.centerX, node.centerY, hierarchy.logs)
    }

    /** Puts the text of the element [selector] matches on the device clipboard. */
    fun copyTextFrom(selector: ElementSelector) {
        driver.setClipboard(readText(selector), hierarchy.logs)
    }

    /** Swipes the screen up until [selector] matches a visible element, at most [MAX_SCROLLS] times. */
    fun scrollTo(selector: ElementSelector) {
        hierarchy.startApp()
        repeat(MAX_SCROLLS) {
            val screen = hierarchy.getElementList()
            if (hierarchy.elementFinder.findFirst(screen, selector) != null) return
            // When the screen has no root frame this throws IllegalStateException rather than the
            // AssertionError of a plain miss.
            val frame = screen.rootFrame
                ?: throw IllegalStateException("Unable to resolve iOS screen bounds for scroll")
            val x = frame.x + frame.width / 2.0
            // Drags from 80% to 20% of the frame height along its centre line; a frame at y 0 with
            // height 800 swipes from 640 to 160.
            driver.swipe(x, frame.y + frame.height * 0.8, x, frame.y + frame.height * 0.2, 0.15, hierarchy.logs)
            sleep(400L)
        }
        // The loop checks only before each swipe, so this last read sees the effect of the final
        // one.
        if (hierarchy.elementFinder.findFirst(hierarchy.getElementList(), selector) != null) return
        throw AssertionError(
            "Element not found after $MAX_SCROLLS scrolls: ${SelectorFormatter.elementLabel(selector)}",
        )
    }

    /** Taps the element [selector] matches, then types [value] into it. */
    fun typeInto(selector: ElementSelector, value: String) {
        val node = settleWaiter.findNode(selector, timeoutMs)
        // The tap comes first so the typed text goes to this element.
        driver.tap(node.centerX, node.centerY, hierarchy.logs)
        driver.typeText(value, hierarchy.logs)
    }

    /** The visible text of the element [selector] matches, else its value. */
    fun readText(selector: ElementSelector): String {
        val node = settleWaiter.findNode(selector, timeoutMs)
        // Whitespace-only text also falls back to value.
        return node.text.ifBlank { node.value }
    }

    /** Every element [selector] matches, summarised; empty when there is none. */
    fun findElements(selector: ElementSelector): List<ElementSummary> {
        hierarchy.startApp()
        val finder = hierarchy.elementFinder
        return finder.findAll(hierarchy.getElementList(), selector).map { ElementSummary.of(it, finder) }
    }

    /** The nodes on screen: inside the screen frame and not under the keyboard. */
    fun scan(): List<IosWdaNode> {
        hierarchy.startApp()
        val screen = hierarchy.getElementList()
        // Without a root frame nothing counts as on screen, so this returns empty instead of
        // failing like scrollTo.
        val frame = screen.rootFrame ?: return emptyList()
        // Nodes only partly inside the frame still count.
        return screen.nodes.filter { !it.underKeyboard && frame.intersects(it.frame) }
    }

    private companion object {
        const val MAX_SCROLLS = 20
    }
}
