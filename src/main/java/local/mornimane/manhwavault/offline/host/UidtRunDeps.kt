/*
 * Holds the engine, lease runner, run loop, scheduler, state store, engine extras, notifier,
 * policy and clock that a run uses, so they travel as one value; it only stores references and
 * adds no behavior.
 */
package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

class UidtRunDeps(
    val engine: EngineControl,
    val runner: LeaseRunner,
    val runLoop: HostRunLoop,
    val scheduler: HostScheduler,
    val state: HostStateStore,
    val extras: EngineExtras,
    val notifier: HostNotifier,
    val policy: OfflinePolicy,
    val clock: Clock,
)
