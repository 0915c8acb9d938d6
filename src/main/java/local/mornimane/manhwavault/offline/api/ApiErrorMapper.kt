package local.mornimane.manhwavault.offline.api

import java.io.IOException
import java.io.InterruptedIOException
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.JsonFormatException
import local.mornimane.manhwavault.offline.contracts.MiniJson
import okhttp3.Headers

/** Maps API statuses, transport exceptions and error bodies to typed failures. */
internal object ApiErrorMapper {
    /** The server's code for a chapter that has no readable source yet. */
    const val NO_SOURCE = "no-source"

    /** An error body `{"code": "...", "message": "..."}`; either field may be absent. */
    data class ErrorBody(val code: String?, val message: String?)

    /** Any body that is not a JSON object, including an empty one, gives no code and no message. */
    fun parseErrorBody(body: String): ErrorBody {
        val root = try {
            MiniJson.parse(body).asObject()
        } catch (e: JsonFormatException) {
            null
        } ?: return ErrorBody(null, null)
        return ErrorBody(root["code"].asStringOrNull(), root["message"].asStringOrNull())
    }

    /**
     * 401/403 block on auth, a no-source code awaits a source, 408/425/429/5xx are transient (with
     * Retry-After as seconds or an HTTP date), and other 4xx are permanent for the release.
     */
    fun forStatus(status: Int, headers: Headers, body: String, nowMs: Long): ApiResult.Failed {
        val error = parseErrorBody(body)
        val errorClass = when {
            status == 401 || status == 403 -> ErrorClass.AUTH_UNAVAILABLE
            error.code == NO_SOURCE -> ErrorClass.AWAITING_SOURCE
            status == 408 || status == 425 || status == 429 || status in 500..599 -> ErrorClass.HOST_TRANSIENT
            status in 400..499 -> ErrorClass.RELEASE_PERMANENT
            else -> ErrorClass.HOST_TRANSIENT
        }
        val retryAfterMs = if (errorClass != ErrorClass.HOST_TRANSIENT) null else headers["Retry-After"]?.trim()?.let { value ->
            value.toLongOrNull()?.takeIf { it >= 0 }?.times(1000) ?: headers.getDate("Retry-After")?.let { maxOf(0L, it.time - nowMs) }
        }
        return ApiResult.Failed(errorClass, status, error.code, retryAfterMs, error.message ?: "HTTP $status")
    }

    /** Cancellation wins, then a missing validated network; anything else is transient. */
    fun forException(error: IOException, hasValidatedNetwork: Boolean, cancelled: Boolean): ApiResult.Failed {
        val message = error.message ?: error.javaClass.simpleName
        return when {
            cancelled -> ApiResult.Failed(ErrorClass.CANCELLED, null, "cancelled", null, message)
            !hasValidatedNetwork -> ApiResult.Failed(ErrorClass.DEVICE_OFFLINE, null, "no-validated-network", null, message)
            error is InterruptedIOException -> ApiResult.Failed(ErrorClass.HOST_TRANSIENT, null, "timeout", null, message)
            else -> ApiResult.Failed(ErrorClass.HOST_TRANSIENT, null, "network", null, message)
        }
    }

    /** A 2xx body that cannot be read is retried like a transient host error. */
    fun malformed(status: Int, what: String): ApiResult.Failed =
        ApiResult.Failed(ErrorClass.HOST_TRANSIENT, status, "malformed", null, "The $what response is malformed.")
}
