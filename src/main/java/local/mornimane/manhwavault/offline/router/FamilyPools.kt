package local.mornimane.manhwavault.offline.router

import java.util.TreeSet
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Admission pools and fair queue arbitration.
 *
 * All admission bookkeeping lives under one internal lock so the limits (global, reader lane,
 * duplicates per lane group, family, family group, host, circuit) are inspected and committed
 * atomically. Waiters are served in order of lane, priority key, then enqueue sequence; each
 * waiter is evaluated on its own, so a held waiter does not block a later one whose caps are free.
 *
 * [acquire] queues while the family is held and fails fast when offline or when the circuit is
 * open. Probe admissions notify the health store under the same lock as the counts.
 */
internal class FamilyPools(
  private val policy: OfflinePolicy,
  private val families: HostFamilies,
  private val health: HealthStore,
  private val clock: Clock,
  private val scope: CoroutineScope,
) {

  private class Waiter(
    val lane: Lane,
    val keys: HostFamilyKeys,
    val priorityKey: Long,
    val sequence: Long,
    val continuation: CancellableContinuation<PoolTicket>,
  )

  /**
   * A waiter scheduled for resumption after the lock is released: exactly one of [ticket] (granted)
   * or [error] (rejected — offline / circuit open) is set, so a continuation is never stranded.
   */
  private class Resumption(
    val continuation: CancellableContinuation<PoolTicket>,
    val ticket: PoolTicket?,
    val error: PoolRejected?,
  )

  private var globalLimit = policy.transfer.globalCap.unmetered
  private var offline = false
  private var globalInUse = 0
  private var readerInUse = 0
  private val duplicatesInUse = IntArray(2)
  private val familyInUse = HashMap<String, Int>()
  private val groupInUse = HashMap<String, Int>()
  private val hostInUse = HashMap<String, Int>()
  /**
   * The sequence is unique per waiter, so no two waiters compare equal. A TreeSet would silently
   * drop an equal element.
   */
  private val waiters = TreeSet<Waiter>(compareBy<Waiter> { it.lane.ordinal }
    .thenBy { it.priorityKey }
    .thenBy { it.sequence })
  private var sequence: Long = 0
  private var wakeJob: Job? = null
  private var wakeAtMs: Long? = null
  private val lock = Any()

  /** Gate decision for one admission attempt. */
  private sealed interface Decision {
    data class Admit(val probe: Boolean) : Decision
    /** Fail now: offline or circuit open (carries its error). */
    data class Reject(val error: PoolRejected) : Decision
    /** Keep waiting: `null` = capacity-held (re-checked on release), else the time to re-check. */
    data class Wait(val untilMs: Long?) : Decision
  }

  /**
   * READ maps to index 1 and every other lane maps to 0. These are the two slots of
   * duplicatesInUse.
   */
  private fun laneGroup(lane: Lane): Int = if (lane == Lane.READ) 1 else 0

  private fun evaluate(lane: Lane, keys: HostFamilyKeys, duplicate: Boolean): Decision {
    if (offline) return Decision.Reject(PoolRejected(ErrorClass.DEVICE_OFFLINE, null, "no network"))
    val gate = health.gate(keys.family)
    val probe = when (gate) {
      is FamilyGate.Reject -> return Decision.Reject(
        PoolRejected(ErrorClass.HOST_TRANSIENT, gate.retryAfterMs, "circuit open for ${keys.family}"),
      )
      is FamilyGate.Wait -> return Decision.Wait(gate.untilMs)
      is FamilyGate.Admit -> gate.probe
    }
    // Reader-lane tickets may exceed the family cap by the overdraft. The family count includes
    // every lane. With cap 4 and overdraft 1, a READ ticket admits while the family holds 4, but
    // other lanes stop at 4.
    val classOverdraft =
      if (lane == Lane.READ) policy.transfer.readerLane.familyOverdraft else 0
    if (duplicate) {
      // Probes never admit duplicates. Duplicates use their own per-lane-group count and skip the
      // reader and global counts.
      if (probe || duplicatesInUse[laneGroup(lane)] >= policy.stall.duplicatesActivePerLaneGroup) {
        return Decision.Wait(null)
      }
    } else if (lane == Lane.READ) {
      if (readerInUse >= policy.transfer.readerLane.permits) return Decision.Wait(null)
    } else if (globalInUse >= globalLimit) {
      return Decision.Wait(null)
    }
    keys.group?.let { if ((groupInUse[it] ?: 0) >= families.groupCap(it)) return Decision.Wait(null) }
    if ((familyInUse[keys.family] ?: 0) >= health.cap(keys.family) + classOverdraft) {
      return Decision.Wait(null)
    }
    if ((hostInUse[keys.host] ?: 0) >= families.hostLimit(keys)) return Decision.Wait(null)
    return Decision.Admit(probe)
  }

  /** Commit counts (and the probe flag) atomically; must be called under [lock]. */
  private fun commit(lane: Lane, keys: HostFamilyKeys, duplicate: Boolean, probe: Boolean): PoolTicket {
    // These branches must match the decrements in release, or counts drift.
    if (duplicate) duplicatesInUse[laneGroup(lane)]++
    else if (lane == Lane.READ) readerInUse++
    else globalInUse++
    keys.group?.let { groupInUse[it] = (groupInUse[it] ?: 0) + 1 }
    familyInUse[keys.family] = (familyInUse[keys.family] ?: 0) + 1
    hostInUse[keys.host] = (hostInUse[keys.host] ?: 0) + 1
    if (probe) health.onProbeStarted(keys.family)
    return PoolTicket(lane, keys, duplicate, probe)
  }

  private fun decrement(map: HashMap<String, Int>, key: String) {
    val value = (map[key] ?: 0) - 1
    // Zero entries are removed so the maps hold only keys that are in use. The same rule keeps
    // counts() snapshots small.
    if (value <= 0) map.remove(key) else map[key] = value
  }

  /**
   * Re-evaluate the queue in service order and commit FIFO; must be called under [lock]. Ready
   * waiters are granted / rejected here so their continuations resume *after* the lock is released.
   * Timed waits schedule a wake-up coroutine at the earliest deadline.
   */
  private fun pumpLocked(): List<Resumption> {
    if (waiters.isEmpty()) return emptyList()
    val out = ArrayList<Resumption>()
    var nextWakeAt: Long? = null
    val iterator = waiters.iterator()
    while (iterator.hasNext()) {
      val waiter = iterator.next()
      // Waiters cancelled while queued are dropped here, even if the cancellation handler has not
      // run yet.
      if (!waiter.continuation.isActive) {
        iterator.remove() // cancelled while queued
        continue
      }
      // Queued waiters are never duplicates, because duplicates fail immediately instead of
      // queueing.
      when (val decision = evaluate(waiter.lane, waiter.keys, duplicate = false)) {
        is Decision.Admit -> {
          iterator.remove()
          out += Resumption(waiter.continuation, commit(waiter.lane, waiter.keys, false, decision.probe), null)
        }
        is Decision.Reject -> {
          iterator.remove()
          out += Resumption(waiter.continuation, null, decision.error)
        }
        is Decision.Wait -> decision.untilMs?.let { nextWakeAt = minOf(nextWakeAt ?: it, it) }
      }
    }
    nextWakeAt?.let { scheduleWakeLocked(it) }
    return out
  }

  private fun scheduleWakeLocked(untilMs: Long) {
    val pending = wakeAtMs
    // An active wake at or before this deadline already covers it. Only an earlier deadline, or a
    // finished job, replaces the wake.
    if (pending != null && pending <= untilMs && wakeJob?.isActive == true) return
    wakeJob?.cancel()
    wakeAtMs = untilMs
    wakeJob = scope.launch {
      // A deadline already in the past still gets a delay of at least 1 ms rather than zero or a
      // negative value.
      delay(maxOf(1L, untilMs - clock.nowMs()))
      // The field is cleared only if no later call has rescheduled to a different deadline.
      synchronized(lock) { if (wakeAtMs == untilMs) wakeAtMs = null }
      pump()
    }
  }

  private fun resumeAll(resumptions: List<Resumption>) {
    for (resumption in resumptions) {
      val ticket = resumption.ticket
      if (ticket != null) {
        // If the continuation is cancelled before the resumed ticket is delivered, this callback
        // releases the ticket so its counts are not left held.
        resumption.continuation.resume(ticket) { _, value, _ -> release(value) }
      } else {
        resumption.continuation.resumeWithException(resumption.error!!)
      }
    }
  }

  /** Re-run admission for queued waiters. */
  fun pump() {
    // Continuations resume outside the lock, so resumed code can call back into this class.
    val resumptions = synchronized(lock) { pumpLocked() }
    resumeAll(resumptions)
  }

  /**
   * Acquire one ticket, suspending while the family is held. Rejected admissions **throw**
   * [PoolRejected]. Cancellation removes the queue entry.
   */
  suspend fun acquire(lane: Lane, keys: HostFamilyKeys, priorityKey: Long): PoolTicket {
    synchronized(lock) {
      when (val decision = evaluate(lane, keys, duplicate = false)) {
        is Decision.Admit -> return commit(lane, keys, false, decision.probe)
        is Decision.Reject -> throw decision.error
        is Decision.Wait -> Unit
      }
    }
    // The lock is dropped between the fast-path check and enqueueing. The pump right after the add
    // re-checks the caps, so capacity freed in that gap is not missed.
    return suspendCancellableCoroutine { continuation ->
      val resumptions = synchronized(lock) {
        waiters.add(Waiter(lane, keys, priorityKey, sequence++, continuation))
        pumpLocked()
      }
      // The handler only removes the queue entry. A ticket already committed for this continuation
      // is returned through the resume callback instead.
      continuation.invokeOnCancellation { synchronized(lock) { waiters.removeIf { it.continuation === continuation } } }
      resumeAll(resumptions)
    }
  }

  /** A duplicate admits only when every cap allows it right now, else returns `null` without queueing. */
  fun tryAcquireDuplicate(lane: Lane, keys: HostFamilyKeys): PoolTicket? = synchronized(lock) {
    when (val decision = evaluate(lane, keys, duplicate = true)) {
      is Decision.Admit -> commit(lane, keys, duplicate = true, probe = decision.probe)
      else -> null
    }
  }

  /** Release a ticket's counts exactly once. Capacity frees, so the queue re-pumps. */
  fun release(ticket: PoolTicket) {
    // The compare-and-set makes a second release of the same ticket a no-op, so counts are never
    // decremented twice.
    if (!ticket.released.compareAndSet(false, true)) return
    val resumptions = synchronized(lock) {
      if (ticket.duplicate) duplicatesInUse[laneGroup(ticket.lane)]--
      else if (ticket.lane == Lane.READ) readerInUse--
      else globalInUse--
      ticket.keys.group?.let { decrement(groupInUse, it) }
      decrement(familyInUse, ticket.keys.family)
      decrement(hostInUse, ticket.keys.host)
      if (ticket.probe) health.onProbeFinishedQuietly(ticket.keys.family)
      pumpLocked()
    }
    resumeAll(resumptions)
  }

  /** Apply a new global cap (clamped at 0) and the offline flag, then re-pump the queue. */
  fun setGlobalLimit(limit: Int, offline: Boolean) {
    val resumptions = synchronized(lock) {
      // A negative limit is clamped to 0, which holds every non-duplicate, non-reader admission.
      globalLimit = maxOf(0, limit)
      this.offline = offline
      pumpLocked()
    }
    resumeAll(resumptions)
  }

  /** Number of tickets currently held for [family]. */
  fun inFlight(family: String): Int = synchronized(lock) { familyInUse[family] ?: 0 }

  /** Snapshot of the admission state. */
  fun counts(): Counts = synchronized(lock) {
    Counts(
      global = globalInUse,
      reader = readerInUse,
      duplicates = duplicatesInUse.toList(),
      families = HashMap(familyInUse),
      groups = HashMap(groupInUse),
      hosts = HashMap(hostInUse),
      waiters = waiters.size,
    )
  }

  internal data class Counts(
    val global: Int,
    val reader: Int,
    val duplicates: List<Int>,
    val families: Map<String, Int>,
    val groups: Map<String, Int>,
    val hosts: Map<String, Int>,
    val waiters: Int,
  )
}
