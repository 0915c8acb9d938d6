package local.mornimane.manhwavault.offline.host

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.facebook.react.ReactHost
import expo.modules.ExpoReactHostFactory
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import local.mornimane.manhwavault.offline.api.ApiGatewayImpl
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.engine.EngineUris
import local.mornimane.manhwavault.offline.engine.OfflineEngineImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import stubs.backend.BackendLibrary
import stubs.backend.BackendStandIn

/**
 * The single owner that every job, grant and snapshot in these tests uses.
 */
const val OWNER = "reader-7"

/**
 * The app as its process runs it, built again for each test. Robolectric keeps one class loader for
 * the whole run, so the process-wide singletons (runtime, policy, notifier, gateway, engine, activity
 * tracker, WorkManager) are dropped first and then built against this test's application, a network
 * ([validated]: an unmetered Wi-Fi, else the emulator's unvalidated default) and the backend stand-in.
 */
internal class HostRig(validated: Boolean = true) : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Series 7 has chapters 701 and 702, each with one release. Tests reach these releases through
     * library.release(id) to inject faults.
     */
    val library = BackendLibrary().apply {
        series(7, "Solo Climb") {
            chapter(701) { release("alpha", 2) }
            chapter(702) { release("alpha", 2) }
        }
    }
    /**
     * Started here and closed in close.
     */
    val backend = BackendStandIn(library).start()
    val js: ReactHost
    val runtime: OfflineRuntime by lazy { OfflineRuntime.get(app) }
    /**
     * Cast to the implementation so that tests reach members such as core.store.
     */
    val engine get() = runtime.engine as OfflineEngineImpl
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    init {
        // Any engine built by an earlier test is shut down before its static field is cleared.
        OfflineEngineImpl.current?.shutdown()
        for ((type, field) in SINGLETONS) {
            // Every listed static field is reset to null, except ActivityTracker's "installed"
            // flag, which goes back to false.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, if (field == "installed") false else null)
        }
        if (validated) {
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            val wifi = ShadowNetworkCapabilities.newInstance()
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            ).forEach { shadowOf(wifi).addCapability(it) }
            // The active network now reports internet, validated and not-metered capabilities on
            // Wi-Fi.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        }
        // Registers fixed StatFs figures for the app's data directory.
        ShadowStatFs.registerStats(app.dataDir, 1_000_000, 500_000, 500_000)
        // This succeeds only because the WorkManagerImpl instances were cleared above;
        // initialising a second time throws.
        WorkManager.initialize(app, androidx.work.Configuration.Builder().build())
        js = ExpoReactHostFactory.getDefaultReactHost(app, emptyList())
        auth("configure", mapOf("apiBase" to backend.apiBase, "anonKey" to backend.anonKey, "appVersion" to "1.0"))
        storeGrant(backend.mintGrant())
    }

    /**
     * Arguments travel as a positional list, as a JavaScript module call passes them.
     */
    private fun auth(function: String, vararg args: Any?) = js.call("ManhwaVaultEngineAuth", function, args.toList())

    /** Hands [OWNER]'s engine token to ManhwaVaultEngineAuth as JavaScript does. */
    fun storeGrant(grant: BackendStandIn.Grant) = auth(
        "storeEngineToken", OWNER,
        mapOf(
            "token" to grant.token, "expiresAtMs" to grant.expiresAtMs.toDouble(),
            "renewAfterMs" to grant.renewAfterMs.toDouble(), "absoluteExpiresAtMs" to grant.absoluteExpiresAtMs.toDouble(),
        ),
    )

    /** Calls ManhwaVaultOfflineHost as JavaScript does. */
    fun host(function: String, vararg args: Any?): Any? = js.call("ManhwaVaultOfflineHost", function, args.toList())

    /** Queues series 7 for [OWNER] as a job of [jobClass]. */
    fun queue(jobClass: String = "manual") = runBlocking {
        // The owner is set before submitting, and the spec names the same owner.
        engine.setOwner(OWNER)
        val root = EngineUris.toUri(OfflineLayout.userOwnerRoot(app.filesDir, OWNER))
        val spec = """{"schema":1,"owner":"$OWNER","seriesId":7,"generation":1,"jobClass":"$jobClass","scope":"full",""" +
            """"network":"any","ownerRoot":"$root","legacyOwnerRoot":false,"seriesTitle":"Solo Climb",""" +
            """"requestedAt":"2024-01-01T00:00:00Z","knownDone":[],"existing":[]}"""
        // Setup fails unless exactly job 7 is accepted, for example if the spec is rejected.
        check(engine.submitJobs(listOf(MiniJson.parse(spec))).accepted == listOf(7L))
    }

    /** The snapshot state of series 7. */
    fun seriesState(): String? = runBlocking {
        // Walks series, then "7", then state. Any missing step or wrong JSON type gives null.
        val series = engine.getSnapshot(OWNER)["series"] as? JsonObject
        ((series?.get("7") as? JsonObject)?.get("state") as? JsonString)?.value
    }

    /** Resumes an Activity of the app, as the user opening it. */
    fun showActivity() {
        // Reading runtime builds it before the Activity is resumed.
        runtime
        activity = Robolectric.buildActivity(Activity::class.java).setup()
    }

    /**
     * Kept so that close can pause, stop and destroy the Activity; it stays null if showActivity
     * was never called.
     */
    private var activity: ActivityController<Activity>? = null

    fun notification(id: Int): Notification? = notifications.getNotification(id)

    fun text(id: Int): String? = notification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Builds [type] through WorkManager's worker factory; [promotions] records what it sets as foreground. */
    fun <W : ListenableWorker> worker(type: Class<W>, workName: String?, promotions: MutableList<ForegroundInfo>): W {
        // One thread serves both as the worker's background executor and as its task executor.
        val executor = Executors.newSingleThreadExecutor()
        val factory = WorkManager.getInstance(app).configuration.workerFactory
        // The work name goes under "mv.workName", and null is allowed. The progress and foreground
        // updaters complete at once, and the foreground one first records the ForegroundInfo.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.Builder().putString("mv.workName", workName).build(), emptyList(),
            WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.Default, WorkManagerTaskExecutor(executor),
            factory, { _, _, _ -> done() }, { _, _, info -> promotions += info; done() },
        )
        // The app's configured factory builds the worker, with WorkManager's reflective default as
        // a fallback.
        return type.cast(factory.createWorkerWithDefaultFallback(app, type.name, params))!!
    }

    /**
     * An already completed future, so the updaters never block the worker.
     */
    private fun done() = SettableFuture.create<Void>().apply { set(null) }

    /** Waits for [condition], running the main looper meanwhile (broadcasts and WorkManager post there). */
    fun until(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        // The default timeout is 30 s, after which check throws IllegalStateException.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            // Idling runs the tasks posted to the main looper, and the 20 ms sleep lets background
            // threads progress between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    override fun close() {
        // Safe calls skip teardown when no Activity was shown.
        activity?.pause()?.stop()?.destroy()
        js.destroy()
        try {
            backend.close()
        } catch (e: IOException) {
            // A page a test stalled on purpose is still being answered past the stand-in's shutdown wait.
        }
    }

    private companion object {
        /**
         * Pairs of class and static field that init clears for each test.
         */
        val SINGLETONS = listOf(
            OfflineRuntime::class.java to "INSTANCE",
            HostProcess::class.java to "policy",
            HostProcess::class.java to "notifications",
            ActivityTracker::class.java to "installed",
            ApiGatewayImpl::class.java to "shared",
            OfflineEngineImpl::class.java to "instance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
        )
    }
}
