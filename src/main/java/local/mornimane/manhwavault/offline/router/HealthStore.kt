/*
 * Keeps in-memory health records for host families and for sources, updates them from page and
 * resolve outcomes, and serves them to scoring, gating and UI views. Both record maps are read and
 * written only under one lock, and each call reads the clock once and uses that time throughout.
 * Writes go through familyRecord/sourceRecord, which replace a record older than decayAfterMs with
 * a fresh one. Most readers treat such a record as absent; gate, circuitPhase and the
 * p50/ewmaPageBytes getters read whatever is stored. Writes raise dirty, which persistence code
 * clears with markClean, and change listeners run after the lock is released.
 */
package local.mornimane.manhwavault.offline.router

import kotlin.math.max
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.SourceMode

/**
 * The router's health store. Per family: EWMA throughput, p50 page/TTFB, effective cap with its
 * 429 pause, and the circuit; per source: EWMA resolve time and failure rate. All times come from
 * [Clock], so it is deterministic; an expired record (decayAfterMs) becomes a fresh one on the next write.
 *
 * Signals [onChanged] on a page failure, and when a success changes the cap or circuit phase.
 */
class HealthStore(
    private val policy: OfflinePolicy,
    private val families: HostFamilies,
    private val clock: Clock,
    private val logger: RouterLogger = RouterLogger.NONE,
) {

    /**
     * Guards both maps and every mutable field of the records in them; notifyChanged runs outside
     * it, so a slow listener does not block recording or scoring.
     */
    private val lock = Any()
    /**
     * Keyed by family name; nothing here removes entries, and an expired entry stays until the
     * next write replaces it.
     */
    private val familyRecords = HashMap<String, FamilyRecord>()
    private val sourceRecords = HashMap<String, SourceRecord>()

    /** Source selection mode; starts at the [OfflinePolicy] default. */
    @Volatile
    var sourceMode: SourceMode = policy.selection.defaultMode
        set(value) {
            // Any assignment marks the store dirty, even one that repeats the current mode.
            field = value
            dirty = true
        }

    /**
     * Set by the record* writers, by onProbeStarted-free paths and by sourceMode; cleared only
     * through markClean. Volatile so a persisting thread sees it without taking the lock.
     */
    @Volatile
    var dirty: Boolean = false
        private set

    /** Change signal; a listener's exception is only logged. */
    @Volatile
    var onChanged: (() -> Unit)? = null

    // ─── recording ───

    /** A page fetch succeeded. [durationMs] is the total time, TTFB included. */
    fun recordPageSuccess(family: String, bytes: Long, ttfbMs: Long, durationMs: Long) {
        val now = clock.nowMs()
        val beforeShift: Pair<Int, CircuitPhase>
        val afterShift: Pair<Int, CircuitPhase>
        synchronized(lock) {
            val fr = familyRecord(family, now)
            // Transfer time excludes TTFB and is floored at 1 ms so the rate never divides by zero
            // or goes negative. Example: 200000 bytes, TTFB 300, duration 800 gives 500 ms and a
            // sample of 400000 B/s; with TTFB 900 and duration 800 it becomes 1 ms, or 200000000
            // B/s.
            val transferMs = max(1L, durationMs - ttfbMs)
            val sample = bytes * 1000.0 / transferMs
            fr.ewmaBytesPerSec = ewma(fr.ewmaBytesPerSec, sample)
            fr.ewmaTtfbMs = ewma(fr.ewmaTtfbMs, ttfbMs.toDouble())
            fr.ewmaPageBytes = ewma(fr.ewmaPageBytes, bytes.toDouble())
            // Both windows keep only the latest durationWindow entries and feed the medians.
            pushBounded(fr.pageMs, durationMs, policy.health.durationWindow)
            pushBounded(fr.ttfbMs, ttfbMs, policy.health.durationWindow)
            fr.samples += 1
            // The cap and phase are taken at the same now before and after the update, so a
            // difference reflects the update, not the passing of time.
            beforeShift = fr.aimd.cap to CircuitRules.phase(fr.circuit, now)
            fr.aimd = AimdRules.onSuccess(fr.aimd, families.startCapOf(family), families.ceilingOf(family), now, policy)
            fr.circuit = CircuitRules.onSuccess(fr.circuit, now, policy)
            fr.updatedAtMs = now
            afterShift = fr.aimd.cap to CircuitRules.phase(fr.circuit, now)
            dirty = true
        }
        // Notifies only when the cap or circuit phase changed.
        if (beforeShift != afterShift) notifyChanged()
    }

    /** A page fetch failed. */
    fun recordPageFailure(family: String, verdict: PageFailureVerdict, retryAfterMs: Long?) {
        // These classes return before the lock, so no record is created or refreshed, dirty stays
        // unchanged and no listener is called.
        val now = clock.nowMs()
        // Classes not caused by the network are no AIMD or circuit signal.
        if (verdict.errorClass == ErrorClass.TOKEN_EXPIRED
            || verdict.errorClass == ErrorClass.DISK_FULL
            || verdict.errorClass == ErrorClass.DEVICE_OFFLINE
            || verdict.errorClass == ErrorClass.STALL
            || verdict.errorClass == ErrorClass.CANCELLED
        ) return

        var opened = false
        synchronized(lock) {
            val fr = familyRecord(family, now)
            val start = families.startCapOf(family)
            val ceiling = families.ceilingOf(family)
            // A throttle wins over the error class, so a throttled transient error takes the
            // throttle path with retryAfterMs.
            fr.aimd = when {
                verdict.throttle -> AimdRules.onThrottle(fr.aimd, start, ceiling, retryAfterMs, now, policy)
                // Without a throttle, only a transient host error moves AIMD.
                verdict.errorClass == ErrorClass.HOST_TRANSIENT ->
                    AimdRules.onTransient(fr.aimd, start, ceiling, now, policy)
                else -> fr.aimd
            }
            val wasOpen = fr.circuit.open
            fr.circuit = CircuitRules.onFailure(fr.circuit, now, blocked = verdict.errorClass == ErrorClass.SOURCE_BLOCKED, policy = policy)
            // True only for a closed-to-open transition, so the log line appears once per opening,
            // not for each failure while open.
            opened = !wasOpen && fr.circuit.open
            fr.updatedAtMs = now
            dirty = true
        }
        if (opened) logger.info("circuit open for $family after ${verdict.reason}")
        // Unlike success, every failure that passes the class filter notifies.
        notifyChanged()
    }

    /** Records a resolve result, success or failure. */
    fun recordResolve(source: String, durationMs: Long?, success: Boolean, errorClass: ErrorClass?) {
        val now = clock.nowMs()
        synchronized(lock) {
            // May reset an expired record, dropping its old EWMA, outcomes and lastErrorClass.
            val sr = sourceRecord(source, now)
            // A null duration still counts the outcome toward the failure rate.
            if (durationMs != null) sr.ewmaResolveMs = ewma(sr.ewmaResolveMs, durationMs.toDouble())
            pushBounded(sr.resolveOutcomes, success, policy.health.sourceResolveWindow)
            // A success does not clear lastErrorClass.
            if (!success) sr.lastErrorClass = errorClass
            sr.updatedAtMs = now
            dirty = true
        }
    }

    /** Feeds the elapsed time of a slow resolve into the source's resolve-time EWMA. */
    fun recordSlowResolve(source: String, elapsedMs: Long) {
        val now = clock.nowMs()
        synchronized(lock) {
            val sr = sourceRecord(source, now)
            // Unlike recordResolve, no outcome is pushed, so the failure rate is unaffected.
            sr.ewmaResolveMs = ewma(sr.ewmaResolveMs, elapsedMs.toDouble())
            sr.updatedAtMs = now
            dirty = true
        }
    }

    /** Learns the host family of a source id. */
    fun learnSourceFamily(source: String, family: String) {
        val now = clock.nowMs()
        synchronized(lock) {
            val sr = sourceRecord(source, now)
            // An unchanged family neither refreshes updatedAtMs nor marks dirty, so learning it
            // again does not extend the record's life.
            if (sr.family != family) {
                sr.family = family
                sr.updatedAtMs = now
                dirty = true
            }
        }
    }

    fun sourceFamilies(): Map<String, String> = synchronized(lock) {
        // Includes expired records and omits sources whose family is still unknown.
        sourceRecords.mapNotNull { (id, sr) -> sr.family?.let { id to it } }.toMap()
    }

    /**
     * Host family of a source id: the learned one if any, **else the placeholder**
     * ([HostFamilies.placeholderFamily]).
     */
    fun familyOfSource(source: String): String {
        // Uses the stored family regardless of the record's age.
        val learned = synchronized(lock) { sourceRecords[source]?.family }
        return learned ?: HostFamilies.placeholderFamily(source)
    }

    // ─── scoring inputs ───

    fun familyStats(family: String, backlogPages: Int): FamilyStats {
        val now = clock.nowMs()
        synchronized(lock) {
            // A record whose age reaches decayAfterMs is ignored here but left in the map.
            val fr = familyRecords[family]?.takeUnless { now - it.updatedAtMs >= policy.health.decayAfterMs }
            // The defaults still carry the caller's backlog.
            if (fr == null) return SourceScoring.defaultFamilyStats(family, families).copy(backlogPages = backlogPages)
            // The cap is derived as of now, so a recovery that depends on elapsed time shows
            // without a new sample.
            val aimd = currentAimd(family, fr, now)
            return FamilyStats(
                samples = fr.samples,
                ewmaBytesPerSec = fr.ewmaBytesPerSec,
                ewmaTtfbMs = fr.ewmaTtfbMs,
                ewmaPageBytes = fr.ewmaPageBytes,
                cap = aimd.cap,
                backlogPages = backlogPages,
                circuit = CircuitRules.phase(fr.circuit, now),
                openUntilMs = if (fr.circuit.open) fr.circuit.openUntilMs else null,
                successRatio = CircuitRules.successRatio(fr.circuit),
            )
        }
    }

    fun sourceStats(source: String): SourceStats {
        val now = clock.nowMs()
        synchronized(lock) {
            val sr = sourceRecords[source]?.takeUnless { now - it.updatedAtMs >= policy.health.decayAfterMs }
                ?: return SourceStats.DEFAULT
            // Share of false outcomes in the window. Example: [true, false, false, true] gives 2 /
            // 4 = 0.5; an empty window gives 0.0.
            val ratio = if (sr.resolveOutcomes.isEmpty()) 0.0 else sr.resolveOutcomes.count { !it }.toDouble() / sr.resolveOutcomes.size
            return SourceStats(ewmaResolveMs = sr.ewmaResolveMs, resolveFailureRate = ratio)
        }
    }

    /** The family's current effective cap (the start cap without a live record). */
    fun cap(family: String): Int {
        val now = clock.nowMs()
        synchronized(lock) {
            // An absent or expired record yields the family's start cap.
            val fr = familyRecords[family]?.takeUnless { now - it.updatedAtMs >= policy.health.decayAfterMs } ?: return families.startCapOf(family)
            return currentAimd(family, fr, now).cap
        }
    }

    /** The family's p50 page time (ms). */
    fun p50PageMs(family: String): Long? = synchronized(lock) { familyRecords[family]?.pageMs?.let { median(it) } }

    /** The family's p50 TTFB (ms). */
    fun p50TtfbMs(family: String): Long? = synchronized(lock) { familyRecords[family]?.ttfbMs?.let { median(it) } }

    /** EWMA of the family's page bytes. */
    fun ewmaPageBytes(family: String): Double? = synchronized(lock) { familyRecords[family]?.ewmaPageBytes }

    /** Expected seconds per page of the family. */
    fun pageSeconds(family: String): Double = SourceScoring.pageSeconds(familyStats(family, 0), policy)

    /** Current pause/circuit decision. Admits when there is no record. */
    fun gate(family: String): FamilyGate {
        val now = clock.nowMs()
        synchronized(lock) {
            // With no record the family is admitted as a normal request; any stored record is
            // judged by its circuit phase at now.
            val fr = familyRecords[family] ?: return FamilyGate.Admit(false)
            return when (CircuitRules.phase(fr.circuit, now)) {
                // The remaining open time is clamped at 0 in case the phase and openUntilMs
                // disagree at the boundary.
                CircuitPhase.OPEN -> FamilyGate.Reject(max(0L, fr.circuit.openUntilMs - now))
                // gate does not set probeInFlight itself; onProbeStarted sets it and
                // onProbeFinishedQuietly clears it, and while it is set other callers wait with no
                // deadline.
                CircuitPhase.HALF_OPEN -> if (fr.probeInFlight) FamilyGate.Wait(null) else FamilyGate.Admit(probe = true)
                CircuitPhase.CLOSED -> {
                    val aimd = currentAimd(family, fr, now)
                    // The 429 pause is checked only in CLOSED; OPEN and HALF_OPEN decide on their
                    // own.
                    if (now < aimd.pausedUntilMs) FamilyGate.Wait(aimd.pausedUntilMs) else FamilyGate.Admit(probe = false)
                }
            }
        }
    }

    /** Current phase of the family's circuit (CLOSED without a record). */
    fun circuitPhase(family: String): CircuitPhase {
        val now = clock.nowMs()
        // A missing record counts as CLOSED.
        return synchronized(lock) { familyRecords[family]?.let { CircuitRules.phase(it.circuit, now) } } ?: CircuitPhase.CLOSED
    }

    /**
     * Creates or resets the record when it is missing or expired, but does not mark the store
     * dirty.
     */
    fun onProbeStarted(family: String) = synchronized(lock) { familyRecord(family, clock.nowMs()).probeInFlight = true }

    /**
     * Acts only on an existing record and never creates one.
     */
    fun onProbeFinishedQuietly(family: String) = synchronized(lock) { familyRecords[family]?.probeInFlight = false }

    // ─── views (UI / control) ───

    fun familyViews(): List<FamilyHealthView> {
        val now = clock.nowMs()
        synchronized(lock) {
            // Expired records are left out and the rest are sorted by name, so the list order is
            // stable between calls.
            return familyRecords.asSequence()
                .filter { now - it.value.updatedAtMs < policy.health.decayAfterMs }
                .sortedBy { it.key }
                .map { (family, fr) ->
                    val aimd = currentAimd(family, fr, now)
                    FamilyHealthView(
                        family = family,
                        cap = aimd.cap,
                        ceiling = families.ceilingOf(family),
                        ewmaBytesPerSec = fr.ewmaBytesPerSec ?: 0.0,
                        p50PageMs = median(fr.pageMs) ?: 0L,
                        p50TtfbMs = median(fr.ttfbMs) ?: 0L,
                        successRatio = CircuitRules.successRatio(fr.circuit),
                        circuit = CircuitRules.phase(fr.circuit, now),
                        openUntilMs = if (fr.circuit.open) fr.circuit.openUntilMs else null,
                        pausedUntilMs = aimd.pausedUntilMs.takeIf { it > now },
                    )
                }.toList()
        }
    }

    fun sourceViews(): List<SourceHealthView> {
        val now = clock.nowMs()
        synchronized(lock) {
            return sourceRecords.asSequence()
                .filter { now - it.value.updatedAtMs < policy.health.decayAfterMs }
                .sortedBy { it.key }
                .map { (source, sr) ->
                    SourceHealthView(
                        source = source,
                        family = sr.family,
                        ewmaResolveMs = sr.ewmaResolveMs ?: policy.selection.defaultResolveMs.toDouble(),
                        failureRate = if (sr.resolveOutcomes.isEmpty()) 0.0 else sr.resolveOutcomes.count { !it }.toDouble() / sr.resolveOutcomes.size,
                    )
                }.toList()
        }
    }

    // ─── persisted records ───

    internal class FamilyRecord(
        var ewmaBytesPerSec: Double?,
        var ewmaTtfbMs: Double?,
        var ewmaPageBytes: Double?,
        val pageMs: ArrayDeque<Long>,
        val ttfbMs: ArrayDeque<Long>,
        var samples: Int,
        var aimd: AimdState,
        var circuit: CircuitState,
        var updatedAtMs: Long,
    ) {
        /**
         * Not a constructor parameter, so every new record starts with no probe in flight.
         */
        var probeInFlight: Boolean = false
    }

    internal class SourceRecord(
        /** EWMA resolve time; null when nothing is recorded yet (also after expiry). */
        var ewmaResolveMs: Double?,
        val resolveOutcomes: ArrayDeque<Boolean>,
        var family: String?,
        /** Class of the last failure. */
        var lastErrorClass: ErrorClass?,
        var updatedAtMs: Long,
    )

    /** Hands all records to [block] under the lock. */
    internal fun <T> withRecords(block: (families: MutableMap<String, FamilyRecord>, sources: MutableMap<String, SourceRecord>) -> T): T =
        synchronized(lock) { block(familyRecords, sourceRecords) }

    internal fun markClean() { dirty = false }

    internal fun markDirty() { dirty = true }

    // ─── internals ───

    private fun familyRecord(family: String, now: Long): FamilyRecord {
        val existing = familyRecords[family]
        // The test is strict, so a record whose age equals decayAfterMs counts as expired,
        // matching the >= checks in the readers.
        if (existing != null && now - existing.updatedAtMs < policy.health.decayAfterMs) return existing
        // Replacing drops the windows, EWMAs, AIMD state and circuit state, including an open
        // circuit.
        val fresh = FamilyRecord(
            ewmaBytesPerSec = null,
            ewmaTtfbMs = null,
            ewmaPageBytes = null,
            pageMs = ArrayDeque(),
            ttfbMs = ArrayDeque(),
            samples = 0,
            aimd = AimdRules.initial(families.startCapOf(family), now),
            circuit = CircuitRules.initial(now),
            updatedAtMs = now,
        )
        familyRecords[family] = fresh
        return fresh
    }

    private fun sourceRecord(source: String, now: Long): SourceRecord {
        val existing = sourceRecords[source]
        if (existing != null && now - existing.updatedAtMs < policy.health.decayAfterMs) return existing
        // The learned family is kept even after expiry.
        val fresh = SourceRecord(null, ArrayDeque(), existing?.family, null, now)
        sourceRecords[source] = fresh
        return fresh
    }

    private fun currentAimd(family: String, fr: FamilyRecord, now: Long): AimdState =
        AimdRules.current(fr.aimd, families.startCapOf(family), families.ceilingOf(family), now, policy)

    /**
     * The first sample seeds the average. Example: with alpha 0.2, previous 100 and sample 200 the
     * result is 100 + 0.2 × 100 = 120.
     */
    private fun ewma(previous: Double?, sample: Double): Double =
        if (previous == null) sample else previous + policy.health.ewmaAlpha * (sample - previous)

    private fun <T> pushBounded(deque: ArrayDeque<T>, value: T, cap: Int) {
        deque.addLast(value)
        // Drops the oldest entries until the size is within cap; a cap of 0 or less leaves the
        // deque empty.
        while (deque.size > cap) deque.removeFirst()
    }

    private fun notifyChanged() {
        try {
            // Only RuntimeException is caught and logged; other throwables reach the caller after
            // the record is already updated.
            onChanged?.invoke()
        } catch (e: RuntimeException) {
            logger.warn("health change listener failed", e)
        }
    }

    companion object {
        fun median(values: Collection<Long>): Long? {
            if (values.isEmpty()) return null
            val sorted = values.sorted()
            val mid = sorted.size / 2
            // An even count averages the two middle values with integer division. Example: [10,
            // 20, 31, 40] gives (20 + 31) / 2 = 25.
            return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2
        }
    }
}
