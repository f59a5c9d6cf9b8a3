package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.iosdriver.WdaGateBusyException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Per-device arbiter of WDA-server access.
 *
 * [RunnerKind.FLOW] acquisitions wait until the gate frees (up to the request timeout
 * plus [waitCapMs]). [RunnerKind.INSPECTOR] acquisitions fail fast with
 * [WdaGateBusyException] while the gate is held; for [RequestKind.SNAPSHOT] requests
 * they also wait out a short cooldown after the previous release, bounded by three
 * cooldown periods.
 *
 * A booking stays held until its work completes or hits the hard cap, or until
 * [release] is called.
 */
class WdaGate(
    private val deviceId: String,
    private val cooldownMs: Long = 300,
    private val waitCapMs: Long = 100_000,
    private val executor: ExecutorService = defaultExecutor,
) {
    private val lock = ReentrantLock()
    private val available = lock.newCondition()

    /** True while the gate is held. */
    private var busy = false

    /**
     * Bumped on every [markBusy]/[release]. Each [execute] tags its booking with the
     * generation it acquired; [releaseIfCurrent] only lets go when the generation still
     * matches, so a completion arriving after [release] already freed the gate cannot
     * free a later caller's booking.
     */
    private var generation = 0L

    /** Monotonic timestamp of the last release, or null if the gate was never released. */
    private var idleSince: Long? = null

    /** True while the gate is held (non-blocking probe). */
    val isBusy: Boolean get() = lock.withLock { busy }

    /**
     * Runs [work] on the executor while holding the gate and releases the gate as soon
     * as [work] completes, or when the hard cap (the wait budget plus two seconds)
     * elapses.
     *
     * The caller only waits [timeoutMs] for the result; [work] keeps running off-thread
     * after that, and the gate stays held until it actually finishes.
     */
    fun <T> execute(
        kind: RequestKind,
        timeoutMs: Long,
        runner: RunnerKind = RunnerKind.FLOW,
        onStart: () -> Unit = {},
        work: (waitCapMs: Int) -> T,
    ): T {
        // Combined budget: timeoutMs 5_000 with the default waitCapMs 100_000 gives 105_000 ms to
        // acquire, the same value handed to work, and a 107_000 ms hard cap.
        val waitMs = timeoutMs + waitCapMs
        val acquired = when (runner) {
            RunnerKind.FLOW -> acquireWhenIdle(waitMs)
            RunnerKind.INSPECTOR -> acquireForRequest(kind)
        }
        // Runs on the calling thread once the gate is booked, before work is submitted.
        onStart()
        val future = try {
            CompletableFuture
                .supplyAsync({ work(waitMs.toInt()) }, executor)
                .orTimeout(waitMs + 2_000, TimeUnit.MILLISECONDS)
                .whenComplete { _, _ -> releaseIfCurrent(acquired) }
        } catch (e: Exception) {
            // Release so a failed submission can never strand the gate busy.
            releaseIfCurrent(acquired)
            throw e
        }
        return awaitResult(future, timeoutMs)
    }

    /** Waits up to [timeoutMs] for the gate to free, then books it. */
    private fun acquireWhenIdle(timeoutMs: Long): Long = lock.withLock {
        // Fixed deadline, so wakeups that lose the race to another waiter only wait out the
        // remaining time.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (busy) {
            val remaining = deadline - System.nanoTime()
            if (remaining <= 0L) {
                throw E2eExecutionException(
                    "iOS automation for $deviceId still busy after ${timeoutMs}ms"
                )
            }
            // Releases the lock while waiting; after signalAll another flow may book first, hence
            // the loop rechecks busy.
            available.awaitNanos(remaining)
        }
        markBusy()
    }

    /**
     * Fail-fast acquisition for inspector commands. Only [RequestKind.SNAPSHOT] waits out
     * the post-release cooldown (bounded by three cooldown periods); [RequestKind.OTHER]
     * acquires the instant nothing else is running.
     */
    private fun acquireForRequest(kind: RequestKind): Long {
        // Taken before locking. With the default 300 ms cooldown, a snapshot gives up once waiting
        // would run past 900 ms, even if other requests keep restarting the cooldown.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(cooldownMs * 3)
        lock.withLock {
            while (true) {
                // Rechecked on every pass, so a request that books during the cooldown wait makes
                // this one fail rather than queue.
                if (busy) {
                    throw WdaGateBusyException(
                        "iOS automation for $deviceId is busy with another request"
                    )
                }
                val cooldownNanos = if (kind == RequestKind.SNAPSHOT) remainingCooldownNanos() else 0L
                if (cooldownNanos <= 0L) {
                    return markBusy()
                }
                // Fails up front instead of sleeping when the remaining cooldown cannot end inside
                // the budget.
                if (System.nanoTime() + cooldownNanos > deadline) {
                    throw WdaGateBusyException(
                        "iOS automation for $deviceId is serving back-to-back requests"
                    )
                }
                available.awaitNanos(cooldownNanos)
            }
        }
    }

    /** Nanoseconds left before the post-request cooldown elapses; non-positive when clear. */
    private fun remainingCooldownNanos(): Long {
        // A gate that was never released has no cooldown.
        val idle = idleSince ?: return 0L
        // Released at time t with a 300 ms cooldown, this reaches zero at t + 300 ms.
        return idle + TimeUnit.MILLISECONDS.toNanos(cooldownMs) - System.nanoTime()
    }

    private fun markBusy(): Long {
        busy = true
        // The new value tags the booking for releaseIfCurrent.
        return ++generation
    }

    /** Releases the gate. Returns true if it was actually held. */
    fun release(): Boolean = lock.withLock {
        if (!busy) return@withLock false
        busy = false
        // Invalidates the in-flight booking's tag, so its later completion cannot free whoever
        // books next.
        generation++
        idleSince = System.nanoTime()
        available.signalAll()
        true
    }

    /** Drops the finished booking only if it is still the current one (see [generation]). */
    private fun releaseIfCurrent(acquired: Long) = lock.withLock {
        // Leaves generation unchanged; the next markBusy bumps it.
        if (busy && acquired == generation) {
            busy = false
            idleSince = System.nanoTime()
            available.signalAll()
        }
    }

    private fun <T> awaitResult(future: CompletableFuture<T>, timeoutMs: Long): T = try {
        future.get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
        throw E2eExecutionException(
            "iOS automation request timed out after ${timeoutMs}ms ($deviceId still busy)"
        )
    } catch (e: ExecutionException) {
        // A TimeoutException cause here comes from orTimeout and is reported as the hard cap.
        throw unwrap(e.cause ?: e)
    } catch (e: InterruptedException) {
        // Restores the interrupt flag that get() cleared before rethrowing.
        Thread.currentThread().interrupt()
        throw e
    }

    private fun unwrap(e: Throwable): Throwable = when {
        e is CompletionException && e.cause != null -> unwrap(e.cause!!)
        e is TimeoutException ->
            E2eExecutionException("iOS automation request for $deviceId hit the hard cap")
        else -> e
    }

    companion object {
        // Daemon threads so they never block JVM exit; idle ones are reclaimed by the
        // cached pool without an explicit shutdown.
        private val threadCounter = AtomicInteger()
        private val defaultExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "wda-gate-${threadCounter.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
