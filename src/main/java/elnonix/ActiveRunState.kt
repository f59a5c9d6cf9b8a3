package elnonix

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Identifies one run that asked for the Dev Scenario Driver. */
data class RunTicket(val id: Long)

/**
 * Which runs are live. A run becomes live with [begin] and ends with [end]; [state] is true while
 * at least one run is live, and a driver started for a run ([DriverRequest.Run]) is kept only while
 * [isActive] holds for its ticket.
 */
class ActiveRunState {
    private val nextId = AtomicLong()
    private val live = ConcurrentHashMap.newKeySet<RunTicket>()
    private val active = MutableStateFlow(false)

    /** True while at least one run is live. */
    val state: StateFlow<Boolean> = active.asStateFlow()

    /** Makes a new run live and returns its ticket. */
    fun begin(): RunTicket = synchronized(live) {
        RunTicket(nextId.incrementAndGet()).also {
            live += it
            active.value = true
        }
    }

    /** Ends the run of [ticket]; ending it twice does nothing. */
    fun end(ticket: RunTicket) = synchronized(live) {
        live -= ticket
        active.value = live.isNotEmpty()
    }

    /** Whether the run of [ticket] is still live. */
    fun isActive(ticket: RunTicket): Boolean = ticket in live

    companion object {
        private val shared = ActiveRunState()

        /** The process's run state: every driver configuration made with defaults watches the same runs. */
        fun create(): ActiveRunState = shared
    }
}
