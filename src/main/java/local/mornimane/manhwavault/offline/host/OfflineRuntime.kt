package local.mornimane.manhwavault.offline.host

import android.content.Context
import android.net.Network
import android.os.Build
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import local.mornimane.manhwavault.offline.api.ApiGatewayImpl
import local.mornimane.manhwavault.offline.api.AuthAttentionListener
import local.mornimane.manhwavault.offline.contracts.ApiGateway
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ConditionsSource
import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.EnsureRunningReason
import local.mornimane.manhwavault.offline.contracts.EnsureRunningResult
import local.mornimane.manhwavault.offline.contracts.HostController
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageRouter
import local.mornimane.manhwavault.offline.contracts.RunOutcome
import local.mornimane.manhwavault.offline.contracts.SystemClockSource
import local.mornimane.manhwavault.offline.engine.OfflineEngineImpl
import local.mornimane.manhwavault.offline.notify.EngineNotifications

/**
 * Assembles the host side of offline downloads: the engine, the shared host state, the lease
 * runner, the host scheduler, the exit-reason monitor, the worker logic and the notifier.
 *
 * One instance per process, created lazily by [get].
 */
public class OfflineRuntime private constructor(appContext: Context, wiring: RuntimeWiring) {

    /**
     * The runtime lives for the whole process, so it keeps the application context rather than the
     * caller's, which may be an Activity.
     */
    public val appContext: Context = appContext.applicationContext
    public val clock: Clock = SystemClockSource
    public val policy: OfflinePolicy = HostProcess.policy(this.appContext)
    public val scope: CoroutineScope = HostProcess.scope
    public val sdkInt: Int = Build.VERSION.SDK_INT

    private val activityTracker: ActivityTracker = ActivityTracker.install(this.appContext)
    public val notifier: EngineNotifications = HostProcess.notifications(this.appContext)

    /**
     * noBackupFilesDir is excluded from Android backup, so this host state is never restored onto
     * another install or device.
     */
    public val state: HostStateStore = FileHostStateStore(
        File(File(this.appContext.noBackupFilesDir, "manhwavault-offline"), "host-state.v1.json"),
    )

    /**
     * Built before the scheduler exists and handed to the engine below. It reaches the scheduler
     * only through the field that is set at the end of init.
     */
    public val hostController: HostController = object : HostController {
        override fun ensureRunning(userInitiated: Boolean, reason: String): String {
            // An unknown reason string fails here without reaching the scheduler.
            val parsed = EnsureRunningReason.values().firstOrNull { it.wire == reason }
                ?: return EnsureRunningResult.FAILED.wire
            val result = scheduler?.ensureRunning(userInitiated, parsed)
                ?: run {
                    // The runtime is still being assembled, e.g. an engine callback during construction.
                    HostLog.w("ensureRunning($reason) before the runtime finished starting")
                    return EnsureRunningResult.FAILED.wire
                }
            return result.wire
        }

        override fun onEngineAttention(kind: String, text: String) {
            notifier.engineAttention(kind, text)
        }

        override fun onProgress(snapshotJson: String) {
            notifier.onProgress(snapshotJson)
        }
    }

    /**
     * Each of these needs the ones before it, and Kotlin runs property initializers in declaration
     * order, so the declarations cannot be reordered freely.
     */
    public val conditions: ConditionsSource = wiring.conditions(this.appContext, policy)

    public val api: ApiGateway = wiring.apiGateway(this.appContext, clock, policy).also { gateway ->
        // Auth notices reach the user through the same notifier as the engine's own attention.
        (gateway as? ApiGatewayImpl)?.auth?.attentionListener =
            AuthAttentionListener { _, kind, text -> notifier.engineAttention(kind, text) }
    }

    public val router: PageRouter = wiring.pageRouter(this.appContext, api, conditions, clock, policy)

    /** The sole engine instance of this runtime. */
    public val engine: EngineControl =
        wiring.engine(this.appContext, router, api, conditions, clock, policy, hostController)

    /** Host-only extensions are available only when the engine is the concrete [OfflineEngineImpl]. */
    public val extras: EngineExtras = EngineExtras(
        engine,
        policy,
        (engine as? OfflineEngineImpl)?.let { OfflineEngineHostAdapter(it, scope) },
    )

    /** Forwards host-kind changes to the conditions source and the notifier. */
    public val registry: LeaseRegistry = LeaseRegistry { kind ->
        conditions.setHostKind(kind)
        notifier.onHostKindChanged(kind)
    }

    public val ledger: DataSyncLedger = DataSyncLedger(state, policy)

    /** The run driver; holds wake locks while the engine runs. */
    public val runner: LeaseRunner = LeaseRunner(
        engine = engine,
        registry = registry,
        state = state,
        wakeLocks = AndroidWakeLocks(this.appContext),
        clock = clock,
        policy = policy,
        extras = extras,
    )

    public val runLoop: HostRunLoop = HostRunLoop(engine, clock)

    public val foreground: ForegroundLease = ForegroundLease(
        scope = scope,
        runner = runner,
        runLoop = runLoop,
        engine = engine,
        activity = activityTracker,
        policy = policy,
        onFinished = ::onForegroundFinished,
    )

    public val hostScheduler: HostScheduler = HostScheduler(
        engine = engine,
        extras = extras,
        activity = activityTracker,
        uidt = AndroidUidtPort(this.appContext, policy),
        workers = AndroidWorkerPort(this.appContext),
        registry = registry,
        foreground = foreground,
        state = state,
        ledger = ledger,
        policy = policy,
        sdkInt = sdkInt,
        clock = clock,
    )

    /** Set only once construction has finished; until then [hostController] answers `failed`. */
    @Volatile
    private var scheduler: HostScheduler? = null

    /** Evaluated once at startup. */
    public val exitReasons: ExitReasonMonitor =
        ExitReasonMonitor(state, extras, AndroidExitInfoSource(this.appContext), policy)

    public val transferWorker: TransferWorkerLogic = TransferWorkerLogic(
        engine = engine,
        runner = runner,
        scheduler = hostScheduler,
        state = state,
        ledger = ledger,
        notifier = notifier,
        policy = policy,
        sdkInt = sdkInt,
        clock = clock,
    )

    public val autoUpdateWorker: AutoUpdateWorkerLogic = AutoUpdateWorkerLogic(
        runner = runner,
        state = state,
        policy = policy,
    )

    public val actions: HostActions = HostActions(
        engine = engine,
        extras = extras,
        state = state,
        notifier = notifier,
        clock = clock,
    )

    public val uidtDeps: UidtRunDeps = UidtRunDeps(
        engine = engine,
        runner = runner,
        runLoop = runLoop,
        scheduler = hostScheduler,
        state = state,
        extras = extras,
        notifier = notifier,
        policy = policy,
        clock = clock,
    )

    init {
        // Runs once per process because the runtime is created once, and it runs before the
        // scheduler is told about the foreground state.
        exitReasons.evaluateAtStartup()

        // Report a pending user stop when no Activity is showing.
        if (state.read().pendingUserStopAtMs != null && !activityTracker.isResumed) {
            notifier.notice(HostNotice.STOPPED_BY_USER, "", 0, null)
        }

        // Covers an app that is already in the foreground when the runtime is built. This call
        // runs synchronously, unlike the launched listener calls.
        if (activityTracker.isResumed) {
            hostScheduler.onAppForegrounded()
        }
        activityTracker.addListener(object : ActivityTracker.Listener {
            override fun onAppForegrounded() {
                // Launched on the host scope so the tracker's callback returns without waiting for
                // the scheduler.
                scope.launch { hostScheduler.onAppForegrounded() }
            }

            override fun onAppBackgrounded() {
                scope.launch { hostScheduler.onAppBackgrounded() }
            }
        })

        // Assigned last, after startup evaluation and listener registration, so hostController
        // never drives a partly started runtime.
        scheduler = hostScheduler

        HostLog.i("Runtime ready: sdk $sdkInt, strategy ${hostScheduler.effectiveStrategy().wire}")
    }

    /** Called when the foreground lease ends; queues a retry if the outcome asks for one. */
    private fun onForegroundFinished(outcome: RunOutcome) {
        // The retry time combines the run outcome with the engine's own earliest retry.
        val finish = HostOutcomes.foreground(outcome, engine.earliestRetryAtMs())
        finish.retryAtMs?.let { retryAt ->
            try {
                // A failure here is only logged, so the notice below is still shown.
                hostScheduler.enqueueRetry(retryAt, null)
            } catch (e: Exception) {
                HostLog.e("Could not enqueue mv.offline.retry after the foreground lease", e)
            }
            // Only notify when no Activity is showing.
            if (!activityTracker.isResumed) {
                // A notice appears only when a retry is due, and it carries that retry time.
                notifier.notice(finish.notice, engine.progressJson.value, 0, retryAt)
            }
        }
    }

    /** Passes the job's network to the router when the router listens for it. */
    public fun onJobNetworkChanged(network: Network?) {
        (router as? HostNetworkListener)?.onHostNetworkChanged(network)
    }

    public companion object {

        /**
         * Volatile so the unlocked read in get sees a fully constructed instance.
         */
        @Volatile private var INSTANCE: OfflineRuntime? = null

        /** Returns the process-wide runtime, creating it on first use. */
        @JvmStatic
        public fun get(context: Context): OfflineRuntime {
            // Fast path without the lock once the runtime exists.
            INSTANCE?.let { return it }
            return synchronized(OfflineRuntime) {
                // Rechecked under the lock so racing callers build only one runtime. If the
                // constructor throws, INSTANCE stays null and the next call tries again.
                INSTANCE ?: OfflineRuntime(context.applicationContext, DefaultRuntimeWiring).also { INSTANCE = it }
            }
        }

        /** The instance if it has already been created; never creates one. */
        @JvmStatic
        public fun peek(): OfflineRuntime? = INSTANCE
    }
}
