package local.mornimane.manhwavault.offline.router

import java.util.TreeSet
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import local.mornimane.manhwavault.offline.contracts.Lane

/**
 * Priority semaphore.
 * **Priority scheme:** waiters wake by `(lane, priorityKey, sequence)` — lane ascending
 * ([Lane.ordinal]), then `priorityKey` (0 when absent), then acquire order.
 * Foreground beats the prefetch flood in the queue. [release] is idempotent per [Permit].
 *
 * @param initialLimit permits available initially; effective limit is `max(1, value)`.
 */
class PrioritySemaphore(initialLimit: Int) {

    /** One acquired slot. Release exactly once (via [release]); a second release is a safe no-op. */
    // INVARIANT: a dropped/GC'd permit does NOT automatically free its slot — callers release via try/finally.
    class Permit {
        internal val released: AtomicBoolean = AtomicBoolean(false)
    }

    private class Waiter(
        val lane: Lane,
        val priorityKey: Long,
        val sequence: Long,
        val continuation: CancellableContinuation<Permit>,
    )

    private val lock = Any()

    /** Mutable so [setLimit] can narrow/widen the pool at runtime. */
    private var limit = maxOf(1, initialLimit)

    private var inUse = 0

    // TreeSet is not thread-safe; every access happens under [lock]. Comparator:
    // lane ordinal asc → priorityKey asc → sequence asc. The triple is unique per entry,
    // so the comparator is total (no equal-elements dropping).
    private val waiters = TreeSet<Waiter>(
        compareBy<Waiter> { it.lane.ordinal }
            .thenBy { it.priorityKey }
            .thenBy { it.sequence },
    )

    private var sequence = 0L

    /**
     * Acquires one permit, suspending while none is free. Lower lane wins; within a lane, lower
     * [priorityKey] wins; FIFO on ties. Cancellation removes the waiter from the queue. A freed
     * permit passes directly to the highest-priority waiter — barging cannot starve it. Callers own
     * attempt budgets across re-queues: `acquire` may suspend indefinitely.
     */
    suspend fun acquire(lane: Lane, priorityKey: Long = 0L): Permit {
        // Fast path: capacity with no contention.
        synchronized(lock) {
            // Requiring an empty queue stops a new caller from taking a free slot ahead of waiters
            // that are already parked.
            if (inUse < limit && waiters.isEmpty()) {
                inUse++
                return Permit()
            }
        }
        return suspendCancellableCoroutine { continuation ->
            val (waiter, grants) = synchronized(lock) {
                // The sequence counter only advances under the lock, so waiters with equal lane
                // and key wake in arrival order.
                val entry = Waiter(lane, priorityKey, sequence++, continuation)
                waiters.add(entry)
                // A waiter joined with slots free (acquire raced a setLimit widening, or a stale
                // barge): drain greedily so the newcomer cannot stall behind parked waiters.
                entry to grantLocked()
            }
            // Removal does nothing if grantLocked already polled this waiter; that slot is then
            // returned by the cancellation handler passed to resume.
            continuation.invokeOnCancellation {
                synchronized(lock) { waiters.remove(waiter) }
            }
            // The grants may include this same continuation; resuming it here makes the suspend
            // return at once.
            resume(grants)
        }
    }

    /** Returns the permit's slot, waking the highest-priority waiters. Idempotent. */
    fun release(permit: Permit) {
        // The compare-and-set lets only the first release decrement inUse, so a repeated release
        // cannot free a slot twice.
        if (!permit.released.compareAndSet(false, true)) return
        val grants = synchronized(lock) {
            inUse--
            grantLocked()
        }
        resume(grants)
    }

    /**
     * Resizes the effective limit to `max(1, value)`. Narrowing lets in-flight calls drain
     * naturally; widening immediately grants queued waiters.
     */
    fun setLimit(value: Int) {
        val grants = synchronized(lock) {
            // Narrowing never revokes permits: inUse may stay above the new limit until enough
            // releases bring it under.
            limit = maxOf(1, value)
            grantLocked()
        }
        resume(grants)
    }

    /** Occupied permits. */
    fun inUse(): Int = synchronized(lock) { inUse }

    /**
     * Hands freed permits to the queued waiters in `(lane, priorityKey, sequence)` order. Called
     * only under [lock]; continuations are returned (resumed outside the lock) so no continuation
     * code runs while the lock is held.
     */
    private fun grantLocked(): List<Pair<CancellableContinuation<Permit>, Permit>> {
        val grants = ArrayList<Pair<CancellableContinuation<Permit>, Permit>>()
        while (inUse < limit && !waiters.isEmpty()) {
            val waiter = waiters.pollFirst() ?: break
            // A cancelled waiter whose cancellation handler has not run yet is dropped without
            // taking a slot.
            if (!waiter.continuation.isActive) continue
            inUse++
            grants.add(waiter.continuation to Permit())
        }
        return grants
    }

    private fun resume(grants: List<Pair<CancellableContinuation<Permit>, Permit>>) {
        for ((continuation, permit) in grants) {
            // If the coroutine is cancelled before it takes the permit, the handler releases it so
            // the slot is not lost.
            continuation.resume(permit) { _, _, _ -> release(permit) }
        }
    }
}
