package elnonix

/**
 * A flow's own handling of screens that interrupt it (system alerts and the like), tried before
 * the automatic dismissal when a dialog intercepts a tap.
 */
fun interface InterruptionHandler {
    /** Deals with the interruption on [screen] (the view hierarchy dump); true when it handled one. */
    fun handle(screen: String): Boolean

    /** The handler a session has registered, if any. */
    class Registry {
        @Volatile
        private var handler: InterruptionHandler? = null

        /** Registers [handler], replacing the earlier one; null removes it. */
        fun register(handler: InterruptionHandler?) {
            this.handler = handler
        }

        /** Hands the screen [screen] reads to the registered handler; false when none is registered. */
        fun dismissIfPresent(screen: () -> String): Boolean {
            val current = handler ?: return false
            return current.handle(screen())
        }
    }
}
