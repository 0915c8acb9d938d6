/*
 * Holds either a value or a classified failure with an optional HTTP status, code and retry delay.
 */
package local.mornimane.manhwavault.offline.contracts

sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    /**
     * Because it extends ApiResult<Nothing>, one Failed fits any ApiResult<T>.
     */
    data class Failed(
        val errorClass: ErrorClass,
        val httpStatus: Int?,
        val code: String?,
        val retryAfterMs: Long?,
        val message: String,
    ) : ApiResult<Nothing>
}
