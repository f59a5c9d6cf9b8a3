/*
 * Tells the driver who asked for it: a test run holding a ticket, or one of two external callers.
 */
package elnonix

sealed interface DriverRequest {
    /**
     * External requests may not launch a driver while a run is active, and they are tracked only
     * when they launched it.
     */
    val isExternal: Boolean

    data class Run(val ticket: RunTicket) : DriverRequest {
        override val isExternal: Boolean
            get() = false
    }

    data object Inspector : DriverRequest {
        override val isExternal: Boolean
            get() = true
    }

    data object Mcp : DriverRequest {
        override val isExternal: Boolean
            get() = true
    }
}
