/*
 * Adapts the offline engine to the host-extension interface for whichever owner the store's
 * "active_owner" metadata names. Queries read the engine's store directly. With no active owner
 * recorded, the queries fall back to ANY or false and the notification actions do nothing. Pause,
 * cancel and resume run on the supplied coroutine scope, so these methods return before the engine
 * acts.
 */
package local.mornimane.manhwavault.offline.host

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import local.mornimane.manhwavault.offline.contracts.EngineLease
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork
import local.mornimane.manhwavault.offline.engine.JobState
import local.mornimane.manhwavault.offline.engine.OfflineEngineImpl
import local.mornimane.manhwavault.offline.engine.PauseReason

/** [EngineHostExtensions] backed by the offline engine. */
internal class OfflineEngineHostAdapter(
  private val engine: OfflineEngineImpl,
  private val scope: CoroutineScope,
) : EngineHostExtensions {

  private fun activeOwner(): String? = engine.core.store.read { it.meta("active_owner") }

  override fun userJobsNetwork(): JobNetwork {
    val owner = activeOwner() ?: return JobNetwork.ANY
    val nets =
        engine.core.store.read { reader ->
          reader
              .jobs()
              .filter {
                // Only running user jobs count: a paused job, or a class outside
                // HostWork.USER_CLASSES, leaves the choice alone. For example, two such jobs on
                // UNMETERED plus one on ANY give ANY, and having no such jobs also gives ANY.
                it.owner == owner &&
                    it.state == JobState.ACTIVE &&
                    it.pausedReason == null &&
                    it.jobClass in HostWork.USER_CLASSES
              }
              .map { it.network }
        }
    // UNMETERED only when every active user job asks for it; any other job makes it ANY.
    return if (nets.isNotEmpty() && nets.all { it == JobNetwork.UNMETERED }) JobNetwork.UNMETERED
    else JobNetwork.ANY
  }

  override fun hasAutoSubscriptions(): Boolean {
    val owner = activeOwner() ?: return false
    return engine.core.store.read { r -> r.subscriptions(owner).any { it.autoUpdate } }
  }

  override fun pauseFromNotification() {
    val owner = activeOwner() ?: return
    scope.launch { engine.pause(owner, null) }
  }

  override fun cancelFromNotification() {
    val owner = activeOwner() ?: return
    scope.launch { engine.cancelQueued(owner) }
  }

  /**
   * Passed straight to the engine; this adapter keeps no lease state.
   */
  override fun acquireLease(kind: HostKind, budgetMs: Long?, classes: Set<JobClass>): EngineLease =
      engine.acquireLease(kind, budgetMs, classes)

  override fun markStoppedByUser(atMs: Long) {}

  /**
   * Resumes only the series the engine holds as stopped by the user; other pauses stay.
   */
  override fun clearStoppedByUser() {
    val owner = activeOwner() ?: return
    val stopped =
        engine.core.store.read { r ->
          r.jobs().filter { it.owner == owner && it.pausedReason == PauseReason.STOPPED_BY_USER }.map { it.seriesId }
        }
    // The series list is read before launching, so later store changes don't alter it. Resumes run
    // one after another in a single coroutine.
    scope.launch { stopped.forEach { engine.resume(owner, it) } }
  }
}
