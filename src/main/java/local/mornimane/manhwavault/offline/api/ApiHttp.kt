package local.mornimane.manhwavault.offline.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/** Builds the API client and runs its calls; every failure surfaces as an IOException. */
internal object ApiHttp {
    /** API bodies are small JSON documents; a larger body fails with [ResponseTooLargeException]. */
    const val MAX_BODY_BYTES: Long = 16L * 1024 * 1024

    /**
     * The interceptor runs as a network interceptor so it sees every redirect hop and can strip
     * credentials from other origins. No read timeout: each call's own timeout in [execute] bounds
     * it, so OkHttp's 10 s default cannot cut a slow answer short.
     */
    fun buildClient(connectTimeoutMs: Long, extraInterceptor: Interceptor): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .addNetworkInterceptor(extraInterceptor)
        .build()

    /** Runs [call] within [timeoutMs]; cancelling the coroutine cancels the call. */
    suspend fun execute(call: Call, timeoutMs: Long): ApiHttpResponse {
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        continuation.resume(response.use { read(it) })
                    } catch (e: IOException) {
                        continuation.resumeWithException(e)
                    }
                }
            })
        }
    }

    private fun read(response: Response): ApiHttpResponse {
        val body = response.body ?: return ApiHttpResponse(response.code, response.headers, "")
        // request() buffers at most one byte past the cap, so an oversized body is never held whole.
        if (body.source().request(MAX_BODY_BYTES + 1)) throw ResponseTooLargeException(MAX_BODY_BYTES)
        return ApiHttpResponse(response.code, response.headers, body.string())
    }
}
