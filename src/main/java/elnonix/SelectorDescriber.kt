/*
 * Turns a selector into a one-line text for messages. Each criterion that is set becomes one
 * key=value fragment, in a fixed order, and an ancestor selector is described recursively inside
 * childOf=(…).
 */
package elnonix

/** Human-readable form of an [ElementSelector] for messages, e.g. `text="Sign in", index=1`. */
object SelectorDescriber {
    fun describe(selector: ElementSelector): String {
        // Criteria that are not set drop out through listOfNotNull. Note that identifier prints as
        // id and exactText prints as textOrId.
        val parts = listOfNotNull(
            selector.text?.let { "text=\"$it\"" },
            selector.containsText?.let { "containsText=\"$it\"" },
            selector.pattern?.let { "pattern=/$it/" },
            selector.name?.let { "name=\"$it\"" },
            selector.identifier?.let { "id=\"$it\"" },
            selector.label?.let { "label=\"$it\"" },
            selector.exactText?.let { "textOrId=\"$it\"" },
            selector.typeName?.let { "type=$it" },
            selector.enabled?.let { "enabled=$it" },
            selector.interactive?.let { "interactive=$it" },
            selector.hasArea?.let { "hasArea=$it" },
            selector.ancestor?.let { "childOf=(${describe(it)})" },
            selector.index?.let { "index=$it" },
        )
        // A selector with no criteria set gives "any element" instead of an empty string.
        return if (parts.isEmpty()) "any element" else parts.joinToString(", ")
    }
}
