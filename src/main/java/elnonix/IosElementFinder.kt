/*
 * Locates iOS elements for one session by two routes: a single find or wait request sent to the
 * bridge (`finder.findElement`/`waitFor`), and a client-side search of a fetched hierarchy matched
 * by `nodeMatcher`. Most public entry points call `driver.start(sessionId)` first. Where the
 * selector has no child predicate, the bridge probe is tried first. A null or fallback response
 * drops to the hierarchy search. State is shared through `settings`: the hierarchy memo, the dirty
 * flag, `lastActivityMs` and the metrics. Tap points are settled by polling the bridge until the
 * element's frame stops moving.
 */
package elnonix

import ge.devtool.app.e2e.engine.E2eElementNotFoundError
import java.util.Locale

class IosElementFinder(
    private val sessionId: String,
    private val driver: Runner,
    private val finder: IosBridge,
    private val nodeMatcher: ElementFinder,
    private val settings: IosDriverState,
    private val sleeper: (Long) -> Unit,
    private val timeoutMs: Long,
) {
    /**
     * `message` prefers the truncation reason over the web-loading warning. `incomplete` is true
     * only for a non-visible result that carries a truncation reason, so a web-loading warning
     * alone never counts as incomplete.
     */
    private class VisibilityCheck(val visible: Boolean, private val rawMessage: String?, fallback: String?) {
        val message: String? = rawMessage ?: fallback
        val incomplete: Boolean get() = !visible && rawMessage != null
    }

    /**
     * Floors the timeout at 10 s: 3000 gives 10000, and 15000 stays 15000.
     */
    fun effectiveTimeout(): Long = maxOf(timeoutMs, 10_000L)

    /** Milliseconds the last tap target took to settle (stop moving) before the tap. */
    @Volatile
    var lastWaitMs: Long = 0L
        private set

    enum class ProbeResult { FOUND, NOT_FOUND, TRUNCATED, UNAVAILABLE }
    data class FindProbe(val path: ProbeResult, val truncatedReason: String? = null)

    /**
     * Makes a one-shot bridge find with no waiting. Selectors with a child predicate, and null
     * bridge replies, give UNAVAILABLE without reaching `toProbe`.
     */
    fun probeVisibility(selector: ElementSelector): FindProbe {
        if (ElementPredicate.hasChildOf(selector)) return FindProbe(ProbeResult.UNAVAILABLE)
        driver.start(sessionId)
        val res = finder.findElement(toFindRequest(selector), settings.trackedAppIds())
            ?: return FindProbe(ProbeResult.UNAVAILABLE)
        return toProbe(res, false)
    }

    fun probeVisibilityWithin(
        selector: ElementSelector,
        timeoutMs: Long,
        acceptTimeout: Boolean,
    ): FindProbe {
        // No bridge wait is made when the hierarchy memo reports settled; the probe is reported
        // UNAVAILABLE instead.
        if (ElementPredicate.hasChildOf(selector) || settings.hierarchyMemo.isSettled()) {
            return FindProbe(ProbeResult.UNAVAILABLE)
        }
        driver.start(sessionId)
        val res = finder.waitFor(
            toFindRequest(selector),
            timeoutMs,
            acceptTimeout,
            settings.trackedAppIds(),
        ) ?: return FindProbe(ProbeResult.UNAVAILABLE)
        return toProbe(res, acceptTimeout)
    }

    /**
     * Order matters here. With `acceptTimeout`, a response where `found=false` and `timedOut=true`
     * gives FOUND, but only if neither the web-loading case nor the truncation case above caught
     * it first.
     */
    private fun toProbe(res: FindResponse, acceptTimeout: Boolean): FindProbe = when {
        res.fallback -> FindProbe(ProbeResult.UNAVAILABLE)
        !res.found && res.webLoading -> FindProbe(ProbeResult.UNAVAILABLE)
        !res.found && res.truncatedReason != null ->
            FindProbe(ProbeResult.TRUNCATED, res.truncatedReason)
        acceptTimeout && res.timedOut -> FindProbe(ProbeResult.FOUND)
        res.found -> FindProbe(ProbeResult.FOUND)
        else -> FindProbe(ProbeResult.NOT_FOUND)
    }

    /**
     * Only this exact web-loading text gets the first wording. Any other reason is read as a
     * truncation reason.
     */
    fun invisibilityError(selector: ElementSelector, reason: String): AssertionError =
        AssertionError(
            if (reason == "a web page on screen was still loading") {
                "Can't confirm iOS element is not visible: ${SelectorFormatter.elementLabel(selector)}. " +
                    "$reason, so its elements weren't read yet"
            } else {
                "Can't confirm iOS element is not visible: ${SelectorFormatter.elementLabel(selector)}. " +
                    "The in-app SDK's view hierarchy was truncated ($reason), so elements past that " +
                    "limit weren't searched"
            },
        )

    fun findNode(selector: ElementSelector, timeoutMs: Long): IosWdaNode =
        findLookup(selector, timeoutMs).node

    /**
     * Keeps the node together with the snapshot it was matched in, so keyboard checks use that
     * same tree.
     */
    data class NodeLookup(val node: IosWdaNode, val hierarchy: IosWdaParsedHierarchy)

    /**
     * Find `selector`. When it's under the keyboard, refresh the hierarchy and re-find with the full
     * timeout so the element can come into view before throwing.
     */
    fun findNodeLookup(
        selector: ElementSelector,
        keepSession: Boolean = false,
        rejectKeyboard: Boolean = false,
    ): NodeLookup {
        val first = findLookup(
            selector,
            timeoutMs,
            keepSession = keepSession,
        )
        /**
         * Returns at once unless the node is flagged under the keyboard, or `rejectKeyboard` is
         * set and its frame reaches past the keyboard top computed from the hierarchy.
         */
        if (!first.node.underKeyboard && (!rejectKeyboard || !isCoveredByKeyboard(first.node, first.hierarchy))) {
            return first
        }
        /**
         * Only a node flagged `underKeyboard` gets the short stability wait. A node covered only
         * by geometry goes straight to the refresh.
         */
        if (first.node.underKeyboard) {
            val settled = waitForStableLookup(selector)
            if (settled != null) return settled
        }
        // Refresh the hierarchy, then find again while rejecting nodes under the keyboard.
        finder.pageSource(settings.trackedAppIds())
        /**
         * The final find uses `rejectKeyboard`, so a node still under the keyboard ends in a
         * not-found error citing the keyboard. Because `keepSession` is left false there, that
         * find also restarts the session.
         */
        sleeper(250)
        return findLookup(
            selector,
            timeoutMs,
            rejectKeyboard = true,
        )
    }

    fun findLookup(
        selector: ElementSelector,
        timeoutMs: Long,
        keepSession: Boolean = false,
        rejectKeyboard: Boolean = false,
    ): NodeLookup {
        if (!keepSession) driver.start(sessionId)
        val start = System.currentTimeMillis()
        val deadline = Deadline(timeoutMs, settings.hierarchyMemo, System::currentTimeMillis)
        var attempt = 0
        var lastError: Throwable? = null
        while (true) {
            val lookup = try {
                val tree = settings.getHierarchy(finder, attempt == 0)
                val node = nodeMatcher.findFirst(tree, selector)
                when {
                    node != null && rejectKeyboard && node.underKeyboard -> {
                        lastError = IllegalStateException("it is under the keyboard")
                        null
                    }
                    node != null -> NodeLookup(node, tree)
                    else -> null
                }
            } catch (t: Throwable) {
                // Any fetch or match failure is recorded and retried until the deadline. Only the
                // last error's message reaches the thrown error.
                lastError = t
                null
            }
            if (lookup != null) return lookup
            val remaining = deadline.remainingMs()
            if (remaining <= 0) break
            // Capping the backoff at the remaining time keeps the final sleep from running past
            // the deadline.
            sleeper(Backoff.delay(attempt, 250L).coerceAtMost(remaining))
            attempt++
        }
        // For example, this gives "iOS element not visible: X: it is under the keyboard". With no
        // recorded error there is no suffix.
        val cause = lastError?.message?.let { ": $it" } ?: ""
        throw E2eElementNotFoundError(
            "iOS element not visible: ${SelectorFormatter.elementLabel(selector)}$cause",
            System.currentTimeMillis() - start,
        )
    }

    /**
     * The `finally` stores the elapsed settle time and records the metric whether tracking returns
     * a point, returns null or throws.
     */
    private fun settleTapTarget(selector: ElementSelector, probe: FindResponse): FindResponse? {
        val started = settings.metrics.startTimer()
        try {
            return trackTapTarget(selector, probe)
        } finally {
            lastWaitMs = started.stop()
            settings.metrics.recordElapsed("tapSettleMs", started)
        }
    }

    private fun trackTapTarget(selector: ElementSelector, first: FindResponse): FindResponse? {
        val stopAt = System.currentTimeMillis() + 3000L
        // Polls are spaced 50 ms apart only if there was activity within the last 3 s. Otherwise
        // the first re-poll is immediate.
        var shouldSleep = System.currentTimeMillis() - settings.lastActivityMs < 3000L
        var previous = first
        var stable = 0
        while (true) {
            if (shouldSleep) sleeper(50)
            val current = finder.findElement(
                toFindRequest(selector),
                settings.trackedAppIds(),
            )?.takeIf { it.found && !it.fallback && !it.underKeyboard } ?: return null
            val moved = !isSamePosition(previous, current)
            if (moved) {
                settings.metrics.note(
                    "tap target moved: ${describePoint(previous)} -> ${describePoint(current)}",
                )
            }
            // Once any movement is seen, sleeping between polls stays on for the rest of the loop.
            shouldSleep = shouldSleep || moved
            stable = if (moved) 0 else stable + 1
            // When idle, one poll matching the probe is enough: a probe at (10,20) followed by
            // (10,20) gives stable=1 and returns. After any move, two unchanged polls in a row are
            // needed.
            val required = if (shouldSleep) 2 else 1
            // When the 3 s cap is reached, the latest position is returned even if it is still
            // moving.
            if (stable >= required || System.currentTimeMillis() >= stopAt) return current
            previous = current
        }
    }

    private fun isReadyToTap(probe: FindResponse): Boolean {
        val keyboardTop = probe.keyboardTop
        // A null `keyboardTop` is treated as no keyboard. Otherwise the element's bottom edge must
        // be at or above the keyboard's top.
        return !probe.underKeyboard && (keyboardTop == null || probe.bottom <= keyboardTop)
    }

    /**
     * Every edge must agree within 0.1. A shift of 0.1 or more on any edge counts as a move.
     */
    private fun isSamePosition(a: FindResponse, b: FindResponse): Boolean =
        kotlin.math.abs(a.left - b.left) < 0.1 &&
            kotlin.math.abs(a.top - b.top) < 0.1 &&
            kotlin.math.abs(a.right - b.right) < 0.1 &&
            kotlin.math.abs(a.bottom - b.bottom) < 0.1

    /**
     * `Locale.ROOT` keeps a dot as the decimal mark, for example "(12.3,45.0)".
     */
    private fun describePoint(probe: FindResponse): String =
        "(" + "%.1f".format(Locale.ROOT, probe.left) + "," + "%.1f".format(Locale.ROOT, probe.top) + ")"

    /**
     * Probe for a selector.
     */
    private fun probeVisibleOrThrow(selector: ElementSelector): FindResponse? {
        // Waits up to the instance timeout without accepting a timeout. A null or fallback reply
        // returns null so the caller uses the hierarchy. A definite miss throws here, and no
        // hierarchy retry follows.
        val start = System.currentTimeMillis()
        val res = finder.waitFor(
            toFindRequest(selector),
            timeoutMs,
            false,
            settings.trackedAppIds(),
        ) ?: return null
        if (res.fallback) return null
        if (!res.found) {
            throw E2eElementNotFoundError(
                "iOS element not visible: ${SelectorFormatter.elementLabel(selector)}",
                System.currentTimeMillis() - start,
            )
        }
        return res
    }

    /**
     * `lookup` is null when the point came from a settled bridge probe. `editable` is derived from
     * the probe's element type or from the node.
     */
    data class TapTarget(
        val point: Pair<Double, Double>,
        val lookup: NodeLookup?,
        val editable: Boolean,
    )

    fun tapTarget(selector: ElementSelector): TapTarget {
        driver.start(sessionId)
        /**
         * When the memo reports settled, the hierarchy lookup runs first; see `tapTargetStable`.
         */
        if (settings.hierarchyMemo.isSettled()) return tapTargetStable(selector)
        /**
         * Selectors with a child predicate skip the bridge and use the hierarchy lookup only.
         */
        val probe = if (ElementPredicate.hasChildOf(selector)) null else probeVisibleOrThrow(selector)
        if (probe != null && isReadyToTap(probe)) {
            val settled = settleTapTarget(selector, probe)
            if (settled != null) {
                return TapTarget(
                    point = settled.centerX to settled.centerY,
                    lookup = null,
                    editable = TextInputKeys.isSpecialKey(settled.elementType),
                )
            }
        }
        val lookup = findNodeLookup(selector, keepSession = true, rejectKeyboard = true)
        return TapTarget(
            point = lookup.node.centerX to lookup.node.centerY,
            lookup = lookup,
            editable = TextInputKeys.isSpecialKeyElement(lookup.node),
        )
    }

    /** tapTarget for the cached-hierarchy case: look up the node first, then prefer a settled live probe. */
    private fun tapTargetStable(selector: ElementSelector): TapTarget {
        // The hierarchy lookup runs first, so a selector it can't find throws even when a live
        // probe might succeed. The live, settled point is still preferred when it is available.
        val lookup = findNodeLookup(selector, keepSession = true, rejectKeyboard = true)
        if (!ElementPredicate.hasChildOf(selector)) {
            val live = finder.findElement(toFindRequest(selector), settings.trackedAppIds())
            val settled = live?.takeIf { it.found && !it.fallback && isReadyToTap(it) }
                ?.let { settleTapTarget(selector, it) }
            if (settled != null) {
                return TapTarget(
                    point = settled.centerX to settled.centerY,
                    lookup = null,
                    editable = TextInputKeys.isSpecialKey(settled.elementType),
                )
            }
        }
        return TapTarget(
            point = lookup.node.centerX to lookup.node.centerY,
            lookup = lookup,
            editable = TextInputKeys.isSpecialKeyElement(lookup.node),
        )
    }

    /** True if the bottom edge of `node` lies below the top of the keyboard. */
    private fun isCoveredByKeyboard(node: IosWdaNode, hierarchy: IosWdaParsedHierarchy): Boolean {
        val keyboardTop = findKeyboardTop(hierarchy) ?: return false
        // For example, y=600 and height=50 against a keyboard top of 620 gives 650 > 620, so the
        // node counts as covered.
        return node.frame.y + node.frame.height > keyboardTop
    }

    // Smallest positive y among keyboard-related nodes.
    private fun findKeyboardTop(hierarchy: IosWdaParsedHierarchy): Double? =
        hierarchy.nodes
            .filter {
                // Identifiers are matched case-insensitively by substring. Frames at y=0 or above
                // the screen are dropped by the positive-y filter.
                val id = it.identifier.lowercase(Locale.ROOT)
                id.contains("inputview") ||
                    id.contains("keyboard") ||
                    id.contains("systeminputassistantview")
            }
            .map { it.frame.y }
            .filter { it > 0.0 }
            .minOrNull()

    /**
     * Polls every 100 ms for up to 1.5 s. It gives up with null if the lookup fails, or if the
     * node stays under the keyboard with the same frame on two polls in a row. Once the node
     * leaves the keyboard, the result is confirmed before it is returned.
     */
    private fun waitForStableLookup(selector: ElementSelector): NodeLookup? {
        val deadline = System.currentTimeMillis() + 1500L
        var previousFrame: Frame? = null
        while (System.currentTimeMillis() < deadline) {
            val lookup = lookupOnce(selector) ?: return null
            if (!lookup.node.underKeyboard) return confirmLookup(selector, lookup)
            if (lookup.node.frame == previousFrame) return null
            previousFrame = lookup.node.frame
            sleeper(100)
        }
        return null
    }

    /**
     * Takes up to 10 more polls, 100 ms apart. It returns as soon as two consecutive frames match,
     * returns null if the node is lost or goes back under the keyboard, and otherwise returns the
     * last frame seen.
     */
    private fun confirmLookup(selector: ElementSelector, first: NodeLookup): NodeLookup? {
        var confirmed = first
        repeat(10) {
            sleeper(100)
            val current = lookupOnce(selector)
                ?.takeIf { !it.node.underKeyboard }
                ?: return null
            if (current.node.frame == confirmed.node.frame) return current
            confirmed = current
        }
        return confirmed
    }

    private fun lookupOnce(selector: ElementSelector): NodeLookup? {
        settings.dirty = true
        // Any failure becomes null, which both stability loops treat as giving up.
        return try {
            val tree = settings.getHierarchy(finder)
            nodeMatcher.findFirst(tree, selector)?.let { NodeLookup(it, tree) }
        } catch (_: Throwable) {
            null
        }
    }

    private fun lookupCheck(selector: ElementSelector, attempt: Int): VisibilityCheck? =
        try {
            // A cached tree is allowed only on the first attempt. A read that fails returns null,
            // and the caller turns that into an immediate assertion error with no retry.
            val tree = settings.loadHierarchy(finder, allowCached = attempt == 0)
            VisibilityCheck(
                visible = nodeMatcher.findFirst(tree.tree, selector) != null,
                rawMessage = tree.truncationReason,
                fallback = tree.webLoadingWarning,
            )
        } catch (_: Throwable) {
            null
        }

    fun waitUntilHidden(
        selector: ElementSelector,
        timeoutMs: Long,
        isDismissed: () -> Boolean,
    ) {
        driver.start(sessionId)
        val start = System.currentTimeMillis()
        val deadline = Deadline(timeoutMs, settings.hierarchyMemo, System::currentTimeMillis)
        var attempt = 0
        var incompleteSeen = false
        while (true) {
            val check = lookupCheck(selector, attempt)
                ?: throw AssertionError("Can't confirm iOS element is not visible: ${SelectorFormatter.elementLabel(selector)}. Its screen couldn't be read")
            val message = check.message
            // Success requires an invisible result with no message. A truncated or web-loading
            // read never confirms the element is hidden.
            if (!check.visible && message == null) return
            // `isDismissed` is consulted only for the first incomplete read. If it returns true,
            // that loop pass skips both the deadline check and the sleep, so one immediate re-read
            // follows.
            val grace = check.incomplete && !incompleteSeen && isDismissed()
            incompleteSeen = incompleteSeen || check.incomplete
            val remaining = deadline.remainingMs()
            if (!grace && remaining <= 0) {
                // After the deadline, an invisible but truncated or loading read reports why
                // visibility couldn't be confirmed. A visible element reports still visible even
                // if a message was present.
                if (message != null && !check.visible) throw invisibilityError(selector, message)
                throw E2eElementNotFoundError(
                    "iOS element still visible: ${SelectorFormatter.elementLabel(selector)}",
                    System.currentTimeMillis() - start,
                )
            }
            if (!grace) sleeper(Backoff.delay(attempt, 250L).coerceAtMost(remaining))
            attempt++
        }
    }

    private companion object Defaults
}
