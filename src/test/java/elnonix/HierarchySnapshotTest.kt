/*
 * Parses a fixed four-node view hierarchy dump once per test instance and checks that
 * ElementFinder selectors match nodes by text and by identifier, report centers derived from
 * bounds, and give null or an empty list when nothing matches.
 */
package elnonix

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** A `/viewHierarchy` dump parsed through [ElementFinder.snapshotFromString], then searched. */
class HierarchySnapshotTest {
    /**
     * The first node has parentIndex -1 and is the root; the other three all point at index 0, so
     * they hang directly under it.
     */
    private val dump = """{"nodes":[""" +
        """{"parentIndex":-1,"elementType":4,"bounds":[0,0,390,844]},""" +
        """{"parentIndex":0,"elementType":48,"bounds":[20,100,370,140],"text":"Welcome"},""" +
        """{"parentIndex":0,"elementType":49,"bounds":[20,200,370,244],"identifier":"email","placeholderValue":"Email"},""" +
        """{"parentIndex":0,"elementType":9,"bounds":[20,300,370,344],"text":"Sign in","identifier":"login_button"}""" +
        """],"w":0,"tok":"3fa9c2"}"""

    private val finder = ElementFinder()
    private val snapshot = finder.snapshotFromString(dump)

    @Test
    fun findsElementByText() {
        val node = finder.findFirst(snapshot, ElementSelector(text = "Sign in"))
        assertNotNull(node)
        assertEquals("login_button", node!!.identifier)
        // Centers are the midpoints of bounds: x is (20 + 370) / 2 = 195 and y is (300 + 344) / 2
        // = 322.
        assertEquals(195.0, node.centerX)
        assertEquals(322.0, node.centerY)
    }

    @Test
    fun findsElementByIdentifier() {
        val node = finder.findFirst(snapshot, ElementSelector(identifier = "email"))
        assertEquals(49, node?.elementType)
        assertEquals("Email", node?.placeholderValue)
    }

    @Test
    fun missingElementIsNotFound() {
        assertNull(finder.findFirst(snapshot, ElementSelector(text = "Sign out")))
        assertEquals(emptyList<IosWdaNode>(), finder.findAll(snapshot, ElementSelector(identifier = "password")))
    }
}
