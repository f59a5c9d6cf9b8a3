/*
 * Runs ElementFinder queries against one fixed snapshot parsed from JSON. In it, each node names
 * its parent by index into the nodes array and gives its bounds as left, top, right, bottom. The
 * same snapshot feeds TextInputKeys.resolveKeyTarget. SelectorFormatter.parseCoordinate and
 * DragResolver.resolve are checked with plain numbers, and the expected match lists follow node
 * order.
 */
package elnonix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules the gestures and queries rest on: selector matching, coordinates and percentages, drag geometry. */
class SelectorAndGeometryTest {
    private val finder = ElementFinder()

    /**
     * A 400 x 800 window: a list (1) with two cells, a search field (4) whose placeholder text (5) is its child,
     * a disabled button, and a banner (7) drawn over the list without being its child in the tree.
     */
    private val screen = finder.snapshotFromString(
        """{"nodes":[""" +
            """{"parentIndex":-1,"elementType":4,"bounds":[0,0,400,800]},""" +
            """{"parentIndex":0,"elementType":46,"bounds":[0,400,400,800],"identifier":"list"},""" +
            """{"parentIndex":1,"elementType":75,"bounds":[0,400,400,450],"text":"Row One","identifier":"app.row/one"},""" +
            """{"parentIndex":1,"elementType":75,"bounds":[0,450,400,500],"text":"Row Two","identifier":"row_two"},""" +
            """{"parentIndex":0,"elementType":45,"bounds":[20,100,380,140],"identifier":"search"},""" +
            """{"parentIndex":4,"elementType":48,"bounds":[30,105,200,135],"text":"Search"},""" +
            """{"parentIndex":0,"elementType":9,"bounds":[20,200,380,240],"text":"Pay","enabled":false},""" +
            """{"parentIndex":0,"elementType":48,"bounds":[10,700,390,740],"text":"Banner"}""" +
            """],"w":0,"tok":"1"}""",
    )

    /**
     * A match is labelled by its text, or by its identifier when the text is empty, so the list
     * node would show up as list.
     */
    private fun ids(selector: ElementSelector) = finder.findAll(screen, selector).map { it.text.ifEmpty { it.identifier } }

    @Test
    fun selectorsMatchByEachCriterion() {
        assertEquals(listOf("Row One", "Row Two"), ids(ElementSelector(containsText = "ROW")))
        // Row Two matches although the pattern covers only its end, so the pattern is searched for
        // within the value, not matched whole.
        assertEquals(listOf("Row Two"), ids(ElementSelector(pattern = "T\\w+$")))
        assertEquals(listOf("Row One"), ids(ElementSelector(name = "one")))
        // index 1 takes the second of the two row matches, counting from 0.
        assertEquals(listOf("Row Two"), ids(ElementSelector(containsText = "row", index = 1)))
        // cell selects both nodes of elementType 75.
        assertEquals(listOf("Row One", "Row Two"), ids(ElementSelector(typeName = "cell")))
        assertEquals(listOf("Pay"), ids(ElementSelector(enabled = false)))
        assertEquals(listOf("Pay"), ids(ElementSelector(exactText = "Pay")))
        // exactText also matches an identifier taken whole, as row_two shows.
        assertEquals(listOf("Row Two"), ids(ElementSelector(exactText = "row_two")))
        // Criteria combine with and: Pay is disabled, so nothing matches.
        assertEquals(emptyList<String>(), ids(ElementSelector(text = "Pay", enabled = true)))
    }

    @Test
    fun ancestorsTakeTheNodesUnderOrFramedInside() {
        val inList = ElementSelector(identifier = "list")
        assertEquals(listOf("Row One", "Row Two"), ids(ElementSelector(typeName = "cell", ancestor = inList)))
        // Banner is a child of the window, not of the list, yet it matches because its bounds
        // 10,700 to 390,740 lie inside the list's 0,400 to 400,800.
        assertEquals(listOf("Banner"), ids(ElementSelector(text = "Banner", ancestor = inList)))
        // The list is neither under Row One in the tree nor inside its 50-point-high frame, so
        // nothing matches.
        assertEquals(emptyList<String>(), ids(ElementSelector(identifier = "list", ancestor = ElementSelector(text = "Row One"))))
    }

    @Test
    fun tapsOnAKeyPartLandOnTheField() {
        val field = finder.findFirst(screen, ElementSelector(identifier = "search"))!!
        // Resolving the Search text node, a child of the field, gives the field node itself; the
        // window resolves to itself.
        assertSame(field, TextInputKeys.resolveKeyTarget(screen, finder.findFirst(screen, ElementSelector(text = "Search"))!!))
        val window = screen.nodes.first()
        assertSame(window, TextInputKeys.resolveKeyTarget(screen, window))
    }

    @Test
    fun coordinatesArePointsOrPercentagesOfTheScreen() {
        // Spaces and the px suffix are dropped, and the point value is not shifted by the second
        // argument.
        assertEquals(120.0, SelectorFormatter.parseCoordinate(" 120px ", 50.0, null))
        // The expected 250 is 50 plus half of 400.
        assertEquals(250.0, SelectorFormatter.parseCoordinate("50%", 50.0, 400.0))
        assertEquals(
            "Percentage iOS tap coordinate needs the screen size: 10%",
            assertThrows<IllegalArgumentException> { SelectorFormatter.parseCoordinate("10%", 0.0, null) }.message,
        )
        assertEquals("Invalid iOS tap coordinate: ten", assertThrows<IllegalArgumentException> { SelectorFormatter.parseCoordinate("ten", 0.0, 1.0) }.message)
    }

    @Test
    fun dragsEndNearTheEdgeOfTheirBox() {
        val screenBox = Rect(0.0, 0.0, 400.0, 800.0)
        val cell = Rect(0.0, 400.0, 400.0, 450.0)
        // A cell dragged left stays in its list's box: 5 % inside the left edge; up, the list leaves no room, so the screen.
        val list = Rect(0.0, 400.0, 400.0, 800.0)
        // The cell's top edge, 400, is also the list's, so dragging down has room in the list and
        // the list is the box.
        assertEquals(list, DragResolver.resolve(cell, sequenceOf(list), DragOptions.DOWN, screenBox))
        // Upward there is no room above the cell inside the list, so the screen box is used.
        assertEquals(screenBox, DragResolver.resolve(cell, sequenceOf(list), DragOptions.UP, screenBox))
        // Left inside the list: x is 5% of 400 = 20 from the left edge, and y stays at the cell's
        // middle, 425.
        assertEquals(20.0 to 425.0, DragResolver.resolve(cell, list, DragOptions.LEFT, screenBox))
        // A zero-size rect at 200,600 dragged up ends 5% of 800 = 40 below the screen top, at the
        // same x.
        assertEquals(200.0 to 40.0, DragResolver.resolve(Rect(200.0, 600.0, 200.0, 600.0), screenBox, DragOptions.UP))
    }
}
