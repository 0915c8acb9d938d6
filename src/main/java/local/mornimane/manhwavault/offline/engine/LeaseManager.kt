package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.EngineLease
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JobClass

/**
 * Single mutable-state owner for the engine lease set and the derived host identity;
 * acquire and release report changes through [onChange].
 */
class LeaseManager(
    private val clock: Clock,
    private val onChange: () -> Unit,
) {
    /** Engine-owned lease; release is idempotent. */
    inner class Lease(
        override val kind: HostKind,
        val budgetMs: Long?,
        val classes: Set<JobClass>,
        val acquiredAtElapsed: Long,
    ) : EngineLease {
        /**
         * Volatile so reads outside the manager's lock see the latest value.
         */
        @Volatile var closed = false
            private set
        val deadlineElapsed get() = budgetMs?.let { acquiredAtElapsed + it }

        override fun close() {
            // Locks the manager, not the lease, so this shares one monitor with acquire and every
            // query.
            synchronized(this@LeaseManager) {
                // Only the first close removes the lease and fires onChange.
                if (closed) return
                closed = true
                held.remove(this@Lease)
            }
            // Runs after the monitor is released, so the callback never holds the manager's lock.
            onChange()
        }
    }

    private val held = ArrayList<Lease>()

    fun acquire(kind: HostKind, budgetMs: Long?, classes: Set<JobClass>): Lease {
        val lease = Lease(kind, budgetMs, classes, clock.elapsedMs())
        synchronized(this) { held += lease }
        onChange()
        return lease
    }

    fun isHeld(): Boolean = synchronized(this) { held.isNotEmpty() }

    fun classes(): Set<JobClass> = synchronized(this) { held.flatMapTo(HashSet()) { it.classes } }

    /**
     * Latest deadline (acquire time + budget) over held leases; null when none is held
     * or any held lease has no budget.
     */
    fun deadlineElapsed(): Long? = synchronized(this) {
        when {
            held.isEmpty() -> null
            // One unbudgeted lease makes the whole set unbounded. Leases at 1000 with budget 500
            // and at 2000 with budget 300 give max(1500, 2300) = 2300.
            held.any { it.budgetMs == null } -> null
            else -> held.maxOf { it.deadlineElapsed!! }
        }
    }

    /** Derived host identity by fixed priority; NONE when nothing held. */
    fun hostKind(): HostKind = synchronized(this) {
        // With UIDT and FOREGROUND both held, the result is UIDT. A kind missing from PRIORITY
        // never wins.
        PRIORITY.firstOrNull { kind -> held.any { it.kind == kind } } ?: HostKind.NONE
    }

    /** True when a held lease is the pure automatic-update run (class set exactly {AUTO}). */
    fun autoUpdateRun(): Boolean = synchronized(this) {
        // Set equality: a lease with {AUTO} plus any other class does not count.
        held.any { it.classes == setOf(JobClass.AUTO) }
    }

    companion object {
        private val PRIORITY = listOf(
            HostKind.UIDT, HostKind.WORKER_FGS, HostKind.FOREGROUND, HostKind.WORKER_PLAIN,
        )

        /** Every job class. */
        val ALL_CLASSES: Set<JobClass> = JobClass.entries.toSet()
    }
}
