package elnonix

/** Questions about an [ElementSelector]'s criteria. */
object ElementPredicate {
    /** Whether the selector is restricted to the descendants of another element. */
    fun hasChildOf(selector: ElementSelector): Boolean = selector.ancestor != null

    /**
     * Whether the selector restricts matches beyond type, enabled, interactive and area: a
     * selector with only an ancestor matches every element under it.
     */
    fun hasOtherStateCriteria(selector: ElementSelector): Boolean = criteriaOf(selector).isNotEmpty()
}
