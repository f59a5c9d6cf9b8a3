package elnonix

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger

/**
 * Hands out in-app SDK ports from [portRange]. [allocate] returns the first port in the range
 * that [portPredicate] reports as free.
 */
class PortAllocator(
    /** Returns true when the given port is free to hand out. */
    private val portPredicate: (Int) -> Boolean = PortProbe::isPortFree,
    /** The port to start probing from; defaults to a random port in the range (see [randomPort]). */
    start: Int = randomPort(),
) {
    /**
     * Kept as an offset from the range start, e.g. start 27760 gives offset 4.
     */
    private val nextOffset = AtomicInteger(start - portRange.first)

    /**
     * Walks the whole range from a rotating cursor and returns the first port [portPredicate]
     * reports free, or throws [E2eExecutionException] when every port in the range is in use.
     */
    fun allocate(): Int {
        val range = portRange
        // At most 500 probes per call; the shared cursor lets the next call, or a concurrent
        // caller, resume after the last port tried.
        repeat(range.count()) {
            // floorMod keeps the offset in 0..499 even after the counter overflows to negative;
            // offset 503 maps to 3, port 27759.
            val offset = Math.floorMod(nextOffset.getAndIncrement(), range.count())
            val candidate = range.first + offset
            if (portPredicate(candidate)) return candidate
        }

        throw E2eExecutionException(
            "No free in-app SDK port on this Mac: every port in ${portRange.first}–${portRange.last} is in use. " +
                "Stop leftover simulator apps or Dev Scenario sessions (`lsof -iTCP:${portRange.first}-${portRange.last} " +
                "-sTCP:LISTEN` lists the holders), then run again.",
        )
    }

    companion object {
        /** 500 consecutive ports. */
        val portRange = 27756..28255

        /**
         * Starts at a random port, so separate processes tend to probe different ports first.
         */
        private val defaultInstance = PortAllocator()

        /** A process-wide allocator. */
        fun getDefault(): PortAllocator = defaultInstance

        /** A starting port chosen at random across the whole range. */
        fun randomPort(): Int = portRange.first + ThreadLocalRandom.current().nextInt(portRange.count())
    }
}
