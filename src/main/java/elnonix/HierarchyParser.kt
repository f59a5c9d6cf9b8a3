package elnonix

import ge.devtool.app.devicehierarchy.UiBounds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.math.roundToInt

/**
 * One element of a `/viewHierarchy` dump. [parentIndex] is the index of its parent in the dump's
 * node list (-1 for the root); [elementType] is the XCUIElementType raw value (58 = web view).
 */
data class UiNode(
    val parentIndex: Int,
    val elementType: Int,
    val bounds: UiBounds,
    val text: String = "",
    val identifier: String = "",
    val accessibilityLabel: String = "",
    val value: String = "",
    val placeholderValue: String = "",
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val focused: Boolean = false,
    /** Whether the node lies under the on-screen keyboard. */
    val underKeyboard: Boolean = false,
)

/** The nodes of one dump, parents before their children. */
data class NodeTree(val nodes: List<UiNode>)

/**
 * Reads the device agent's `/viewHierarchy` dump:
 * `{"nodes":[{"parentIndex":-1,"elementType":1,"bounds":[l,t,r,b],…},…],"w":0,"tok":"<hex>"}`.
 * Optional top-level `"truncated"`/`"truncatedReason"`; `"w"` is 2 while a web page loads; the
 * `"tok"` pair comes last.
 */
object HierarchyParser {
    /**
     * Anchored at the start with only whitespace allowed, so a dump whose first key is not "nodes"
     * is not agent format.
     */
    private val AGENT_PREFIX = Regex("""^\s*\{\s*"nodes"\s*:\s*\[""")

    /** Whether [json] is an agent dump: an object whose first key is the `"nodes"` list. */
    fun isAgentFormat(json: String): Boolean = AGENT_PREFIX.containsMatchIn(json)

    /**
     * Parses a dump into its nodes, in dump order. An object without `"nodes"` (e.g. an
     * `"unchanged"` answer) has none; text that is not a JSON object is an error.
     */
    fun parse(json: String): NodeTree {
        // Malformed text throws from the JSON parser; valid JSON that is an array or a primitive
        // throws IllegalArgumentException here.
        val root = Json.parseToJsonElement(json) as? JsonObject
            ?: throw IllegalArgumentException("View hierarchy dump is not a JSON object")
        // Entries that aren't objects are dropped; the remaining nodes keep their parentIndex
        // values exactly as given.
        val nodes = (root["nodes"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let(::toNode) }
        return NodeTree(nodes)
    }

    /**
     * A missing field takes its default: parentIndex -1 makes the node a root, elementType 0,
     * enabled true.
     */
    private fun toNode(o: JsonObject) = UiNode(
        parentIndex = o.int("parentIndex") ?: -1,
        elementType = o.int("elementType") ?: 0,
        bounds = toBounds(o["bounds"] as? JsonArray),
        text = o.string("text"),
        identifier = o.string("identifier"),
        accessibilityLabel = o.string("accessibilityLabel"),
        value = o.string("value"),
        placeholderValue = o.string("placeholderValue"),
        enabled = o.bool("enabled") ?: true,
        selected = o.bool("selected") ?: false,
        focused = o.bool("focused") ?: false,
        underKeyboard = o.bool("underKeyboard") ?: false,
    )

    private fun toBounds(a: JsonArray?): UiBounds {
        // Coordinates round to the nearest integer and non-numbers become 0: [0.4, 20.6, 100, "x"]
        // gives 0, 21, 100, 0.
        val v = a?.map { (it as? JsonPrimitive)?.doubleOrNull?.roundToInt() ?: 0 }
        // Missing bounds, or any count other than four, give an empty box at the origin.
        return if (v == null || v.size != 4) UiBounds(0, 0, 0, 0) else UiBounds(v[0], v[1], v[2], v[3])
    }

    /**
     * A value that isn't an integer reads as missing.
     */
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

    /**
     * A missing key or JSON null reads as empty; a number reads as its text.
     */
    private fun JsonObject.string(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
}
