/*
 * Sends the offline engine's authorized HTTP calls (chapter pages, series manifests and
 * diagnostics) through one OkHttp client. Each public call picks a timeout from the current policy
 * and builds its request. It then goes through authorizedCall, which checks the owner and the
 * stored config, gets a credential from EngineAuthManager and sends the request. On an accepted
 * 401 it retries once. Transport errors and non-2xx statuses come back as ApiResult.Failed values
 * instead of exceptions. The companion keeps one gateway per process, and later callers only push
 * a fresh policy into it.
 */
package local.mornimane.manhwavault.offline.api

import android.content.Context
import java.io.IOException
import java.io.InterruptedIOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import local.mornimane.manhwavault.offline.contracts.ApiGateway
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.AuthState
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.EngineDiagnostic
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.JsonNull
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.OfflinePolicyLoader
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.ServerManifest
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import local.mornimane.manhwavault.offline.contracts.SystemClockSource
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [ApiGateway] over OkHttp.
 *
 * One [EngineAuthManager] per gateway makes the auth decisions. Token renewal POSTs the renew route
 * with the current engine token attached.
 */
class ApiGatewayImpl(
    private val store: EngineAuthStore,
    private val clock: Clock,
    policy: OfflinePolicy,
    private val networkProbe: NetworkProbe,
    fallbackVersion: String,
    private val log: ApiLog = ApiLog.Silent,
) : ApiGateway {

    /** Hot-reload target; see [updatePolicy]. */
    @Volatile
    var policy: OfflinePolicy = policy
        /**
         * Only updatePolicy writes this field. It is volatile so calls on other threads read the
         * newest policy, and the auth manager's settings lambda reads it on each use.
         */
        private set

    /** The engine token's single owner. */
    val auth: EngineAuthManager = EngineAuthManager(store, clock, { this.policy.auth }, log)

    /**
     * Updated only from successful pages and manifest parses, so features() reflects responses
     * that actually parsed.
     */
    private val featureTracker = ApiFeatureTracker(store)

    /**
     * Built once, so the connect timeout comes from the constructor's policy and a later
     * updatePolicy does not change it. Per-call timeouts are passed to ApiHttp.execute instead.
     * The interceptor reads the config through a lambda, so a later configure is seen without
     * rebuilding the client.
     */
    private val client: OkHttpClient = ApiHttp.buildClient(
        connectTimeoutMs = policy.transfer.connectTimeoutMs,
        extraInterceptor = ApiAuthInterceptor(
            config = { store.config() },
            fallbackVersion = fallbackVersion,
        ),
    )

    // ---- hot reload --------------------------------------------------------------------------

    /**
     * Adopts a freshly-fetched policy in place; later calls read their timeouts and the auth
     * settings from it.
     */
    fun updatePolicy(next: OfflinePolicy) {
        policy = next
    }

    // ---- configuration -----------------------------------------------------------------------

    /** Sets the trimmed base URL and anon key; rejects a config that is not usable. */
    fun configure(config: ApiConfig) {
        require(config.isUsable) { "The API base URL or anon key is invalid." }
        store.setConfig(config.copy(apiBase = config.apiBase.trim().trimEnd('/'), anonKey = config.anonKey.trim()))
    }

    fun config(): ApiConfig? = store.config()

    // ---- ApiGateway --------------------------------------------------------------------------

    // Whether `owner` already has an enrolled account, as the auth manager sees it.
    override fun authState(owner: String): AuthState = auth.authState(owner)

    // The engine features seen in responses so far.
    override fun features(): Set<String> = featureTracker.features()

    override suspend fun chapterPages(
        owner: String,
        chapterId: Long,
        choice: SourceChoice,
        timeoutMs: Long,
    ): ApiResult<ResolvedChapter> {
        // A positive caller timeout always wins, and zero or a negative value falls back to
        // policy. For example, timeoutMs = 0 with releaseOnly = true uses
        // pagesReleaseOnlyTimeoutMs.
        val effectiveTimeout = when {
            timeoutMs > 0L -> timeoutMs
            choice.releaseOnly -> policy.transfer.pagesReleaseOnlyTimeoutMs
            else -> policy.transfer.pagesTimeoutMs
        }
        // The parser gets the chapter id and the current time along with the status and body.
        // Features are recorded only when the parse returns Ok.
        return authorizedCall(owner, effectiveTimeout, { base ->
            Request.Builder().url(ApiRoutes.chapterPages(base, chapterId, choice)).get()
        }) { response ->
            PagesResponseParser.parse(chapterId, response.status, response.body, clock.nowMs())
                .also { if (it is ApiResult.Ok) featureTracker.onResponse(it.value.features) }
        }
    }

    /**
     * The manifest route is a POST with an empty JSON object body. Only an Ok parse feeds the
     * feature tracker.
     */
    override suspend fun offlineManifest(
        owner: String,
        seriesId: Long,
        variants: Boolean,
    ): ApiResult<ServerManifest> = authorizedCall(owner, policy.transfer.manifestTimeoutMs, { base ->
        Request.Builder().url(ApiRoutes.offlineManifest(base, seriesId, variants)).post(emptyJsonBody())
    }) { response ->
        ManifestResponseParser.parse(response.status, response.body)
            .also { if (it is ApiResult.Ok) featureTracker.onResponse(it.value.features) }
    }

    override suspend fun postDiagnostic(owner: String, diagnostic: EngineDiagnostic): ApiResult<Unit> {
        val seriesId = diagnostic.seriesId
        // Rejected before any network or auth work: a missing, zero or negative series id gives a
        // permanent failure.
        if (seriesId == null || seriesId <= 0L) {
            return ApiResult.Failed(ErrorClass.RELEASE_PERMANENT, null, "invalid-diagnostic", null, "A diagnostic needs a series id.")
        }
        // The map keeps insertion order for the JSON keys. A null or non-positive chapter id is
        // sent as JSON null. The message is prefixed with the wire class and then cut to 500
        // characters, prefix included.
        val body = JsonObject(linkedMapOf<String, JsonValue>(
            "series_id" to JsonNumber.of(seriesId),
            "chapter_id" to (diagnostic.chapterId?.takeIf { it > 0L }?.let(JsonNumber::of) ?: JsonNull),
            "stage" to JsonString(diagnostic.stage),
            "error_class" to JsonString(diagnostic.errorClass.wire),
            "message" to JsonString("[${diagnostic.errorClass.wire}] ${diagnostic.message}".take(DIAGNOSTIC_MESSAGE_MAX)),
        ))
        // The response body is ignored on success. Non-2xx statuses are mapped by authorizedCall
        // like any other call.
        return authorizedCall(owner, policy.transfer.diagnosticTimeoutMs, { base ->
            Request.Builder().url(ApiRoutes.diagnostics(base)).post(MiniJson.stringify(body).toRequestBody(JSON))
        }) { ApiResult.Ok(Unit) }
    }

    // ---- shared authorized call --------------------------------------------------------------

    /**
     * The one authorization path. Attaches the owner's credential; on a 401 that the auth manager
     * accepts as a rejection, retries **once** with the owner's current credential.
     */
    private suspend fun <T> authorizedCall(
        owner: String,
        timeoutMs: Long,
        build: (HttpUrl) -> Request.Builder,
        onSuccess: (ApiHttpResponse) -> ApiResult<T>,
    ): ApiResult<T> {
        // The owner and config are checked before any credential work, so a bad owner or a missing
        // setup never triggers a renewal.
        if (!OfflineLayout.isValidOwner(owner)) {
            return ApiResult.Failed(ErrorClass.AUTH_UNAVAILABLE, null, "invalid-owner", null, "Invalid offline owner.")
        }
        val cfg = store.config()
        val base = cfg?.baseUrl
        if (cfg == null || base == null || !cfg.isUsable) {
            return ApiResult.Failed(ErrorClass.AUTH_UNAVAILABLE, null, "not-configured", null, "The API is not configured.")
        }
        // prepare may call renew through this callback before returning a credential. A null
        // result ends the call with a no-auth failure and no request is sent.
        val credential = auth.prepare(owner) { grant -> renew(base, owner, grant) } ?: return noAuth()

        var current = credential
        var refreshed = false
        // Runs at most twice: the first attempt, and one retry after a 401 that the auth manager
        // accepted.
        while (true) {
            // The request is rebuilt on each pass with the current credential stored under the
            // ApiCredential tag key.
            val sent = send(build(base).tag(ApiCredential::class.java, current).build(), timeoutMs)
            val response = when (sent) {
                is Sent.Failure -> return sent.failed
                is Sent.Response -> sent.response
            }
            // Any 2xx status goes straight to the caller's success handler, and no further
            // statuses are checked.
            if (response.status in 200..299) return onSuccess(response)

            val failed = ApiErrorMapper.forStatus(response.status, response.headers, response.body, clock.nowMs())
            val authRejection = response.status == 401 || response.status == 403
            // Statuses other than 401 and 403, or a rejection the auth manager does not accept,
            // return the mapped failure. onUnauthorized still sees every 401 and 403, including
            // ones that are then not retried.
            if (!authRejection || !auth.onUnauthorized(current, response.status, failed.code)) return failed
            // A 403 is never retried, and a second 401 after the refresh returns the failure
            // instead of looping.
            if (refreshed || response.status != 401) return failed

            // A single retry with whatever credential the owner holds now; none means give up.
            val fresh = auth.credential(owner) ?: return failed
            // Set before the retry so the next rejection exits on the line above.
            refreshed = true
            current = fresh
        }
    }

    /** Transport failures become typed results; only a genuine caller cancellation is rethrown. */
    private sealed interface Sent {
        /**
         * Lets send hand back either a response or an already mapped failure without throwing past
         * its callers.
         */
        data class Response(val response: ApiHttpResponse) : Sent
        data class Failure(val failed: ApiResult.Failed) : Sent
    }

    private suspend fun send(request: Request, timeoutMs: Long): Sent {
        val call = client.newCall(request)
        try {
            return Sent.Response(ApiHttp.execute(call, timeoutMs))
        } catch (error: IOException) {
            // A cancelled coroutine rethrows here. Otherwise the failure is mapped; a call that was
            // cancelled without an interrupt is reported as cancelled.
            coroutineContext.ensureActive()
            // After ensureActive has passed, a canceled OkHttp call that was not interrupted is
            // treated as a cancellation. An InterruptedIOException, such as a timeout, is mapped
            // as a network error.
            val cancelled = call.isCanceled() && error !is InterruptedIOException
            return Sent.Failure(
                ApiErrorMapper.forException(error, hasValidatedNetwork = networkProbe.hasValidatedNetwork(), cancelled = cancelled),
            )
        }
    }

    // ---- renewal -----------------------------------------------------------------------------

    /**
     * Renews [grant] by POSTing the renew route with the current engine token attached.
     *
     * A 503 counts as unavailable only when the body's error code is `engine-token-disabled`; any
     * other 503 is a plain failure.
     */
    private suspend fun renew(base: HttpUrl, owner: String, grant: EngineTokenGrant): RenewOutcome {
        // The renewal request carries the grant's own engine token as its credential, not a
        // borrowed one.
        val request = Request.Builder()
            .url(ApiRoutes.renew(base))
            .post(emptyJsonBody())
            .tag(ApiCredential::class.java, ApiCredential.EngineToken(owner, grant.token))
            .build()
        // A transport failure keeps only the mapped message for the auth manager.
        val sent = send(request, policy.transfer.tokenTimeoutMs)
        val response = when (sent) {
            is Sent.Failure -> return RenewOutcome.Failed(sent.failed.message)
            is Sent.Response -> sent.response
        }
        // The error code is parsed from the body for every status. The 401, 403 and 503 branches
        // use it.
        val code = ApiErrorMapper.parseErrorBody(response.body).code
        return when {
            // A 2xx whose body does not parse into a grant is a plain failure, not a rejection.
            response.status in 200..299 -> EngineTokenGrant.fromServerJson(response.body)
                ?.let { RenewOutcome.Renewed(it) } ?: RenewOutcome.Failed("malformed grant")
            // The renewal credential itself was refused.
            response.status == 401 -> RenewOutcome.Rejected(code)
            // The renew route is not available.
            response.status == 404 || response.status == 405 || response.status == 501 ||
                response.status == 403 -> RenewOutcome.Unavailable(response.status, code)
            response.status == 503 && code == "engine-token-disabled" ->
                RenewOutcome.Unavailable(response.status, code)
            else -> RenewOutcome.Failed("HTTP ${response.status}")
        }
    }

    /**
     * The shared result when prepare yields no credential.
     */
    private fun noAuth() = ApiResult.Failed(
        ErrorClass.AUTH_UNAVAILABLE,
        null,
        "no-auth",
        null,
        "No usable engine or borrowed token.",
    )

    companion object {
        // Applied to the whole prefixed diagnostic message.
        private const val DIAGNOSTIC_MESSAGE_MAX = 500
        private val JSON = "application/json; charset=utf-8".toMediaType()

        private fun emptyJsonBody(): RequestBody = "{}".toRequestBody(JSON)

        // The process-wide instance, volatile so the unlocked fast paths in create and obtain see
        // a published gateway.
        @Volatile
        private var shared: ApiGatewayImpl? = null

        /** Returns the process-wide gateway, adopting [policy] when one already exists. */
        @JvmStatic
        fun create(
            context: Context,
            clock: Clock,
            policy: OfflinePolicy,
        ): ApiGatewayImpl {
            // The fast path runs without the lock. The check is repeated inside the lock so two
            // racing first calls build only one gateway.
            shared?.let { it.updatePolicy(policy); return it }
            synchronized(this) {
                shared?.let { it.updatePolicy(policy); return it }
                // The stored gateway and its probe keep the application context, not the caller's
                // context.
                val app = context.applicationContext
                return ApiGatewayImpl(
                    store = EngineAuthStore(EngineAuthStore.fileIn(app.noBackupFilesDir), log = ApiLog.Android),
                    clock = clock,
                    policy = policy,
                    networkProbe = NetworkProbe.Android(app),
                    fallbackVersion = versionName(app),
                    log = ApiLog.Android,
                ).also { shared = it }
            }
        }

        /** Returns the process-wide gateway, creating it with the system clock and loaded policy on first use. */
        @JvmStatic
        fun obtain(context: Context): ApiGatewayImpl =
            shared ?: synchronized(this) {
                // Checked again under the lock. create synchronizes on the same companion monitor,
                // which the JVM lets this thread re-enter.
                shared ?: create(context, SystemClockSource, OfflinePolicyLoader.load(context.applicationContext))
            }

        // Any lookup failure, or a null versionName, gives an empty string.
        private fun versionName(context: Context): String = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }
}
