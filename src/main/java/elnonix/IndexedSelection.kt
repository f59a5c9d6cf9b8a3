package elnonix

/** Applies a selector's `index` to its matches. */
object IndexedSelection {
    /** All of [items] when [index] is null, else only the one at [index] (a negative one counts as 0; none past the end). */
    fun <T> select(items: List<T>, index: Int?): List<T> =
        if (index == null) items else listOfNotNull(items.getOrNull(index.coerceAtLeast(0)))
}
