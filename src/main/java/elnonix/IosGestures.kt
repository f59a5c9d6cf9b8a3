package elnonix

import kotlin.math.abs

/**
 * Touch gestures for the iOS runner: taps, swipes, scrolls, drags and pinches. Element-based
 * gestures resolve their targets through [IosElementFinder].
 */
internal class IosGestures(
    private val sessionId: String,
    private val sessionTracker: Runner,
    private val driver: IosBridge,
    private val elementFinder: ElementFinder,
    private val screenResolver: IosDriverState,
    private val elementLocator: IosElementFinder,
    private val delayCallback: (Long) -> Unit,
    private val elementGestures: TapDispatcher,
) {
    /** Taps the point a coordinate or on-screen element resolves to. */
    fun tap(command: DeviceCommand): Unit {
        when (command) {
            is AnchoredPoint -> {
                sessionTracker.start(sessionId)
                val (x, y) = resolvePercentPoint(command)
                driver.tap(x, y, screenResolver.trackedAppIds())
            }
            is PasteCommand -> {
                val target = elementLocator.tapTarget(command.selector)
                elementGestures.tap(command.selector, target.point.first, target.point.second, target.lookup == null)
            }
        }
    }

    /**
     * Taps the element [selector] matches. Non-editable targets are redirected to the node
     * [TextInputKeys.resolveKeyTarget] picks.
     */
    fun tapElement(selector: ElementSelector): Unit {
        sessionTracker.start(sessionId)
        val target = elementLocator.tapTarget(selector)
        if (target.editable) {
            // The last argument is true when tapTarget returned no lookup.
            elementGestures.tap(selector, target.point.first, target.point.second, target.lookup == null)
            return
        }
        // tapTarget may return no lookup. The node is then looked up again after setting dirty, so
        // resolveKeyTarget always gets a hierarchy and node.
        val lookup = target.lookup ?: run {
            screenResolver.dirty = true
            elementLocator.findNodeLookup(selector, true)
        }
        val targetNode = TextInputKeys.resolveKeyTarget(lookup.hierarchy, lookup.node)
        // Identity check. When the key target is the matched node itself, the point tapTarget
        // computed is kept instead of the node centre.
        val point = if (targetNode === lookup.node) target.point else Pair(targetNode.centerX, targetNode.centerY)
        elementGestures.tap(selector, point.first, point.second)
    }

    /** Long-presses the point a coordinate or on-screen element resolves to, for 0.1–60 s (1 s by default). */
    fun pressAndHold(command: DeviceCommand, durationMs: Long?): Unit {
        sessionTracker.start(sessionId)
        // Example: null gives 1.0 s, 50 ms becomes 0.1 s, and 120 000 ms becomes 60 s.
        val duration = ((durationMs ?: 1_000).toDouble() / 1_000.0).coerceIn(0.1, 60.0)
        val (x, y) = resolvePoint(command)
        if (command is PasteCommand) {
            elementGestures.tapWithDuration(command.selector, x, y, duration)
        } else {
            driver.longPress(x, y, duration, screenResolver.trackedAppIds())
        }
    }

    /** Runs the back gesture: a swipe from the left screen edge. */
    fun navigateBack(): Unit {
        sessionTracker.start(sessionId)
        val frame = screenResolver.getHierarchy(driver).rootFrame
            ?: throw IllegalStateException("Unable to resolve iOS screen bounds for back gesture")
        val middleY = frame.y + frame.height / 2.0
        // Start at the left edge and sweep right to trigger the interactive pop gesture.
        driver.swipe(frame.x, middleY, frame.x + frame.width * 0.6, middleY, 0.15, screenResolver.trackedAppIds())
    }

    /** Runs the home gesture: a quick swipe up from the bottom screen edge (the home indicator). */
    fun navigateHome(): Unit {
        sessionTracker.start(sessionId)
        val frame = screenResolver.getHierarchy(driver).rootFrame
            ?: throw IllegalStateException("Unable to resolve iOS screen bounds for home gesture")
        val middleX = frame.x + frame.width / 2.0
        // Starts 1 point above the bottom edge so the touch lands inside the frame. With a height
        // of 844 it runs from y 843 to 337.6.
        driver.swipe(middleX, frame.y + frame.height - 1.0, middleX, frame.y + frame.height * 0.4, 0.15, screenResolver.trackedAppIds())
    }

    /** Swipes the screen content up. */
    fun swipeDefault(): Unit {
        swipe(DragOptions.UP)
    }

    /**
     * Swipes in [options] starting from the centre of [element]; without an element, swipes the
     * whole screen.
     */
    fun scroll(element: ElementSelector?, options: DragOptions?): Unit {
        if (element == null) {
            if (options == null) swipeDefault() else swipe(options)
            return
        }
        sessionTracker.start(sessionId)
        val hierarchy = screenResolver.getHierarchy(driver)
        // A missing origin fails as an assertion, while missing screen bounds fail as an illegal
        // state.
        val parent = findElementWithFallbacks(hierarchy, element)
            ?: throw AssertionError("Scroll origin selector is not visible: ${SelectorFormatter.elementLabel(element)}")
        val frame = hierarchy.rootFrame
            ?: throw IllegalStateException("Unable to resolve iOS screen bounds for scroll")
        val direction = options ?: DragOptions.UP
        val swipe = computeSwipe(parent.centerX, parent.centerY, frame, direction)
        driver.swipe(swipe.startX, swipe.startY, swipe.endX, swipe.endY, 0.15, screenResolver.trackedAppIds())
        delayCallback(400L)
    }

    /** Swipes the screen in [options] (up by default) through the middle of the screen. */
    fun swipe(options: DragOptions?): Unit {
        sessionTracker.start(sessionId)
        val hierarchy = screenResolver.getHierarchy(driver)
        val frame = hierarchy.rootFrame
            ?: throw IllegalStateException("Unable to resolve iOS screen bounds for swipe")
        // The swipe runs between 20 % and 80 % of the screen on the chosen axis.
        val left = frame.x + frame.width * 0.2
        val right = frame.x + frame.width * 0.8
        val top = frame.y + frame.height * 0.2
        val bottom = frame.y + frame.height * 0.8
        val middleX = frame.x + frame.width / 2.0
        val middleY = frame.y + frame.height / 2.0
        val (fromX, fromY, toX, toY) = when (options ?: DragOptions.UP) {
            DragOptions.UP -> SwipePoints(middleX, bottom, middleX, top)
            DragOptions.DOWN -> SwipePoints(middleX, top, middleX, bottom)
            DragOptions.LEFT -> SwipePoints(right, middleY, left, middleY)
            DragOptions.RIGHT -> SwipePoints(left, middleY, right, middleY)
        }
        driver.swipe(fromX, fromY, toX, toY, 0.15, screenResolver.trackedAppIds())
    }

    /**
     * Swipes starting at the point an on-screen element resolves to (or the screen centre when no
     * element is given), sweeping toward the matching screen edge.
     */
    fun swipeFromElement(element: ElementSelector?, options: DragOptions?, durationMs: Long?): Unit {
        sessionTracker.start(sessionId)
        val hierarchy = screenResolver.getHierarchy(driver)
        val frame = hierarchy.rootFrame
            ?: throw IllegalStateException("Unable to resolve iOS screen bounds for swipe")
        val direction = options ?: DragOptions.UP
        val start = if (element != null) {
            // Uses the locator directly, without the text/identifier fallbacks or the keyboard
            // filter that scroll applies.
            val node = elementLocator.findNodeLookup(element).node
            Pair(node.centerX, node.centerY)
        } else {
            Pair(frame.x + frame.width / 2.0, frame.y + frame.height / 2.0)
        }
        // The end point sits 5 % in from the edge. The start point is not clamped.
        val left = frame.x + frame.width * 0.05
        val right = frame.x + frame.width * 0.95
        val top = frame.y + frame.height * 0.05
        val bottom = frame.y + frame.height * 0.95
        val end = when (direction) {
            DragOptions.UP -> Pair(start.first, top)
            DragOptions.DOWN -> Pair(start.first, bottom)
            DragOptions.LEFT -> Pair(left, start.second)
            DragOptions.RIGHT -> Pair(right, start.second)
        }
        // Example: null gives 0.15 s and 50 ms becomes 0.1 s. There is no upper bound.
        val duration = ((durationMs ?: 150L).toDouble() / 1_000.0).coerceAtLeast(0.1)
        driver.swipe(start.first, start.second, end.first, end.second, duration, screenResolver.trackedAppIds())
    }

    /**
     * Scrolls in [direction], starting from [parent] when it is found, until [element] is visible
     * on screen. Gives up after [maxScrolls] scrolls, after [timeoutMs], or when the screen stops
     * changing.
     */
    fun scrollUntilVisible(
        element: ElementSelector,
        parent: ElementSelector?,
        direction: DragOptions?,
        maxScrolls: Int?,
        timeoutMs: Long?,
        scrollDurationMs: Long?,
    ): Unit {
        sessionTracker.start(sessionId)
        // Unlike the other durations, this one is not clamped.
        val duration = scrollDurationMs?.let { it.toDouble() / 1_000.0 } ?: 0.15
        // Negative values become 0. The loop is then skipped and only the final visibility check
        // runs.
        val maxCount = (maxScrolls ?: 20).coerceAtLeast(0)
        val deadline = timeoutMs?.let { Deadline(it, screenResolver.hierarchyMemo, ClockRef) }
        // The screen counts as unchanged only when the previous node list was non-empty and equal.
        // Empty or failed fetches never end the loop as "end of the list".
        val changeDetector = ScreenChangeTracker<List<IosWdaNode>> { previous, current -> previous.isNotEmpty() && previous == current }
        var parentTarget: Pair<Double, Double>? = null
        repeat(maxCount) { scrollIndex ->
            val hierarchyResult = runCatching { screenResolver.getHierarchy(driver) }
            val hierarchy = hierarchyResult.getOrNull() ?: IosWdaParsedHierarchy.empty
            if (findVisibleElement(hierarchy, element) != null) return
            // Runs before the scroll, so the first pass only records a baseline. A stalled screen
            // is detected one iteration after it stops changing.
            checkScrollProgress(changeDetector, hierarchy, scrollIndex, deadline, maxCount, element)
            val directionOption = direction ?: DragOptions.UP
            // The origin is looked up until it is first found, then reused for every later scroll,
            // even if the parent moves on screen.
            if (parentTarget == null) {
                parentTarget = findScrollTarget(hierarchy, parent, directionOption)
            }
            hierarchyResult.onFailure { throw it }
            val frame = hierarchy.rootFrame
                ?: throw IllegalStateException("Unable to resolve iOS screen bounds for scroll")
            scrollWithin(frame, parentTarget, directionOption, duration)
            delayCallback(50L)
        }
        // The loop checks visibility before each scroll, so the result of the last scroll is
        // checked only here. A failed fetch here counts as not visible.
        val finalHierarchy = runCatching { screenResolver.getHierarchy(driver) }.getOrNull() ?: IosWdaParsedHierarchy.empty
        if (findVisibleElement(finalHierarchy, element) != null) return
        throw AssertionError("Element not found after $maxCount scrolls: ${SelectorFormatter.elementLabel(element)}")
    }

    /** Fails when the screen stopped changing between scrolls or the deadline has passed. */
    private fun checkScrollProgress(
        changeDetector: ScreenChangeTracker<List<IosWdaNode>>,
        hierarchy: IosWdaParsedHierarchy,
        scrollIndex: Int,
        deadline: Deadline?,
        maxCount: Int,
        element: ElementSelector,
    ) {
        val unchangedScreens = changeDetector.record(hierarchy.nodes)
        if (unchangedScreens) {
            throw AssertionError(
                "Element not found: the screen stopped changing after $scrollIndex scrolls (end of the list): " +
                    SelectorFormatter.elementLabel(element),
            )
        }
        if (deadline != null && deadline.remainingMs() <= 0) {
            throw AssertionError("Element not found after $maxCount scrolls: ${SelectorFormatter.elementLabel(element)}")
        }
    }

    /** Picks the scroll origin: the parent's centre, or for horizontal scrolls the widest list row. */
    private fun findScrollTarget(
        hierarchy: IosWdaParsedHierarchy,
        parent: ElementSelector?,
        direction: DragOptions,
    ): Pair<Double, Double>? {
        if (parent != null) {
            findElementWithFallbacks(hierarchy, parent)?.let { return Pair(it.centerX, it.centerY) }
        }
        // When no parent matches, vertical scrolls fall back to the screen centre in scrollWithin.
        if (direction == DragOptions.LEFT || direction == DragOptions.RIGHT) {
            findListCenter(hierarchy)?.let { return it }
        }
        return null
    }

    private fun scrollWithin(
        frame: Frame,
        parentTarget: Pair<Double, Double>?,
        direction: DragOptions,
        duration: Double,
    ) {
        val x = parentTarget?.first ?: (frame.x + frame.width / 2.0)
        // Without a target, horizontal scrolls run at 16 % of the screen height and vertical ones
        // through the middle.
        val y = parentTarget?.second ?: if (direction == DragOptions.LEFT || direction == DragOptions.RIGHT) {
            frame.y + frame.height * 0.16
        } else {
            frame.y + frame.height / 2.0
        }
        val swipe = computeSwipe(x, y, frame, direction)
        driver.swipeTimed(swipe.startX, swipe.startY, swipe.endX, swipe.endY, duration, 0.1, screenResolver.trackedAppIds())
    }

    /** Builds a swipe from the origin clamped into [frame], reaching at least 20 % / 80 % of the screen. */
    private fun computeSwipe(
        x: Double,
        y: Double,
        frame: Frame,
        direction: DragOptions,
    ): SwipePoints {
        // Clamped so an origin outside the screen (e.g. a partly off-screen parent) still starts
        // on screen.
        val originX = x.coerceIn(frame.x, frame.x + frame.width)
        val originY = y.coerceIn(frame.y, frame.y + frame.height)
        val left = frame.x + frame.width * 0.2
        val right = frame.x + frame.width * 0.8
        val top = frame.y + frame.height * 0.2
        val bottom = frame.y + frame.height * 0.8
        // The swipe always spans at least the 20 %–80 % band. The origin only extends it. With a
        // frame y 0 and height 800, UP from y 300 runs 640 → 160, while UP from y 700 runs 700 →
        // 160.
        return when (direction) {
            DragOptions.UP -> SwipePoints(originX, maxOf(originY, bottom), originX, top)
            DragOptions.DOWN -> SwipePoints(originX, minOf(originY, top), originX, bottom)
            DragOptions.LEFT -> SwipePoints(maxOf(originX, right), originY, left, originY)
            DragOptions.RIGHT -> SwipePoints(minOf(originX, left), originY, right, originY)
        }
    }

    /** Taps the resolved point twice with a short pause between the taps. */
    fun tapTwice(command: DeviceCommand): Unit {
        sessionTracker.start(sessionId)
        val (x, y) = resolvePoint(command)
        tapAtPoint(command, x, y)
        // The two taps are separated by a 50 ms pause.
        delayCallback(50L)
        tapAtPoint(command, x, y)
    }

    /**
     * Drags from the point [command] resolves to in [direction] for [durationMs] (or 100 ms).
     * Element sources take their end point from [DragBounds]; coordinate sources use
     * [DragResolver] against the screen.
     */
    fun dragDirectional(command: DeviceCommand, direction: DragOptions, durationMs: Long?, longPress: Boolean): Unit {
        sessionTracker.start(sessionId)
        val (startX, startY, end) = when (command) {
            is PasteCommand -> {
                val lookup = elementLocator.findNodeLookup(command.selector)
                val target = computeDragBounds(lookup.node, lookup.hierarchy, direction)
                Triple(lookup.node.centerX, lookup.node.centerY, target)
            }
            is AnchoredPoint -> {
                val (x, y) = resolvePercentPoint(command)
                val frame = screenResolver.getHierarchy(driver).rootFrame
                val screen = frame?.bounds()
                    ?: error("Unable to resolve iOS screen bounds for a drag")
                // A zero-size rect at the start point stands for the source.
                val target = DragResolver.resolve(Rect(x, y, x, y), screen, direction)
                Triple(x, y, target)
            }
        }
        // The points go back through drag as strings and are re-resolved as absolute coordinates.
        // The 100 ms default also replaces drag's 2 s default, giving press 0.1 s, hold 0.2 s and
        // move 0.1 s.
        drag(AnchoredPoint(startX.toString(), startY.toString()), AnchoredPoint(end.first.toString(), end.second.toString()), durationMs ?: 100L, longPress = longPress)
    }

    /**
     * Drags from the point [from] resolves to to the point [to] resolves to. Press and hold times
     * scale with [durationMs] (2 s by default, at most 30 s); [longPress] uses a fixed long press.
     */
    fun drag(from: DeviceCommand, to: DeviceCommand, durationMs: Long?, longPress: Boolean): Unit {
        sessionTracker.start(sessionId)
        val (startX, startY) = resolvePoint(from)
        val (endX, endY) = resolvePoint(to)
        // Example: null gives 2.0 s, so press 0.5 → 0.45 s and hold 0.4 s. There is no lower bound
        // here. The press and hold clamps provide the minimums.
        val durationSeconds = ((durationMs ?: 2000L).toDouble() / 1_000.0).coerceAtMost(30.0)
        val pressSeconds = if (longPress) 0.65 else (durationSeconds * 0.25).coerceIn(0.1, 0.45)
        val holdSeconds = (durationSeconds * 0.20).coerceIn(0.2, 1.0)
        // Null when no duration is given, not the 2 s default used above.
        val moveSeconds = durationMs?.let { it.toDouble() / 1_000.0 }
        val request = IosDragRequest(pressSeconds, holdSeconds, moveSeconds, longPress)
        driver.dragAndDrop(startX, startY, endX, endY, request, screenResolver.trackedAppIds())
    }

    /**
     * Two-finger pinch centred on the screen (when [command] is null), an element, or the point
     * the [command] resolves to. [zoomIn] selects the pinch direction.
     */
    fun pinch(zoomIn: Boolean, command: DeviceCommand?): Unit {
        sessionTracker.start(sessionId)
        val frame = screenResolver.getHierarchy(driver).rootFrame
            ?: throw IllegalStateException("Unable to resolve iOS screen bounds for pinch")
        val lookup = when (command) {
            is PasteCommand -> elementLocator.findNodeLookup(command.selector).node.frame
            else -> null
        }
        // An element pinch uses the element's frame for its size. Screen and anchored-point
        // pinches size against the screen.
        val pinchFrame = lookup ?: frame
        val (centerX, centerY) = when (command) {
            null -> Pair(frame.x + frame.width / 2.0, frame.y + frame.height / 2.0)
            is AnchoredPoint -> resolvePercentPoint(command)
            is PasteCommand -> Pair(pinchFrame.x + pinchFrame.width / 2.0, pinchFrame.y + pinchFrame.height / 2.0)
        }
        val (startDistance, endDistance) = PinchCalculator.calculate(
            zoomIn,
            centerX,
            centerY,
            minOf(pinchFrame.width, pinchFrame.height),
            frame,
        )
        driver.pinch(centerX, centerY, startDistance, endDistance, 0.25, screenResolver.trackedAppIds())
    }

    /**
     * Resolves the (x, y) a gesture targets: a `"75%"`-style anchored point resolves against the screen
     * frame, anything else is treated as an element selector and resolves to its element centre.
     */
    fun resolvePoint(command: DeviceCommand): Pair<Double, Double> {
        return when (command) {
            is AnchoredPoint -> resolvePercentPoint(command)
            is PasteCommand -> {
                val node = elementLocator.findNodeLookup(command.selector).node
                Pair(node.centerX, node.centerY)
            }
        }
    }

    /** Converts a low-level anchored point pair into concrete screen coordinates. */
    private fun resolvePercentPoint(point: AnchoredPoint): Pair<Double, Double> {
        // The hierarchy is fetched only when a coordinate is a percentage. Plain numbers resolve
        // with origin 0 and no size.
        val frame = if (SelectorFormatter.isPercent(point.x) || SelectorFormatter.isPercent(point.y)) {
            screenResolver.getHierarchy(driver).rootFrame
                ?: error("Unable to resolve iOS screen bounds for a percentage tap")
        } else {
            null
        }
        return Pair(
            SelectorFormatter.parseCoordinate(point.x, frame?.x ?: 0.0, frame?.width),
            SelectorFormatter.parseCoordinate(point.y, frame?.y ?: 0.0, frame?.height),
        )
    }

    /** Returns the matching node only when its centre lies inside the screen frame. */
    private fun findVisibleElement(hierarchy: IosWdaParsedHierarchy, selector: ElementSelector): IosWdaNode? {
        val frame = hierarchy.rootFrame ?: return null
        // Finder exceptions count as not found. A node whose centre lies on the frame edge still
        // counts as visible.
        val matching = runCatching { elementFinder.findFirst(hierarchy, selector) }.getOrNull()
        if (matching == null) return null
        val centerInsideScreen = matching.centerX >= frame.x && matching.centerX <= frame.x + frame.width &&
            matching.centerY >= frame.y && matching.centerY <= frame.y + frame.height
        return if (centerInsideScreen) matching else null
    }

    /** Tries the selector as given, then by its text, then by its identifier or accessibility label. */
    private fun findElementWithFallbacks(hierarchy: IosWdaParsedHierarchy, selector: ElementSelector): IosWdaNode? {
        findUnobscuredElement(hierarchy, selector)?.let { return it }
        // Blank text is skipped. The original index is kept in both fallbacks.
        selector.text?.takeIf { it.isNotBlank() }?.let { text ->
            findUnobscuredElement(hierarchy, ElementSelector(text = text, exactText = text, index = selector.index))?.let { return it }
        }
        (selector.identifier?.takeIf { it.isNotBlank() } ?: selector.label?.takeIf { it.isNotBlank() })
            ?.let { identifier ->
                findUnobscuredElement(hierarchy, ElementSelector(identifier = identifier, exactText = identifier, index = selector.index))?.let { return it }
            }
        return null
    }

    private fun findUnobscuredElement(hierarchy: IosWdaParsedHierarchy, selector: ElementSelector): IosWdaNode? {
        val node = elementFinder.findFirst(hierarchy, selector) ?: return null
        // Only the first match is considered. If it sits under the keyboard, the result is null
        // even when a later node would also match.
        return node.takeUnless { it.underKeyboard }
    }

    /**
     * Finds the widest row of at least three labelled nodes in the upper part of the screen and
     * returns the screen's horizontal centre at that row's average height.
     */
    private fun findListCenter(hierarchy: IosWdaParsedHierarchy): Pair<Double, Double>? {
        val frame = hierarchy.rootFrame ?: return null
        // Only nodes whose top edge lies in the upper 45 % of the screen are considered.
        val topLimit = frame.y + frame.height * 0.45
        val rows = hierarchy.nodes
            .asSequence()
            .filter { it.text.isNotBlank() || it.identifier.isNotBlank() }
            .filter { it.frame.width > 20.0 && it.frame.height > 16.0 }
            .filter { it.frame.y >= frame.y && it.frame.y <= topLimit }
            .toList()
        if (rows.isEmpty()) return null

        // Nodes whose top edges are within 24 points of a row's first node join that row.
        val sameRowSlopPoints = 24.0
        val grouped = mutableListOf<MutableList<IosWdaNode>>()
        rows.sortedWith(ScoreComparator()).forEach { node ->
            val existing = grouped.firstOrNull { abs(it.first().frame.y - node.frame.y) <= sameRowSlopPoints }
            if (existing == null) grouped += mutableListOf(node) else existing += node
        }
        val list = grouped
            .filter { it.size >= 3 }
            .maxByOrNull { row -> row.maxOf { it.frame.x + it.frame.width } - row.minOf { it.frame.x } }
            ?: return null
        val y = list.map { it.centerY }.average()
        // x is the screen centre, not the row centre. Only the height comes from the row.
        return Pair(frame.x + frame.width / 2.0, y)
    }

    /** Taps a single point, through the element gestures for element commands. */
    private fun tapAtPoint(command: DeviceCommand, x: Double, y: Double): Unit {
        if (command is PasteCommand) {
            elementGestures.tap(command.selector, x, y)
        } else {
            driver.tap(x, y, screenResolver.trackedAppIds())
        }
    }
}
