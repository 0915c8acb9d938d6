package local.mornimane.manhwavault.offline.host

import android.util.Log

/**
 * Host-side logging into the `MVHost` tag. Any RuntimeException thrown by
 * `android.util.Log` is swallowed.
 */
object HostLog {
    const val TAG = "MVHost"

    /**
     * Swallowing keeps a failing log call from breaking its caller. Only RuntimeException is
     * caught; other throwables still propagate.
     */
    fun i(message: String) {
        try {
            Log.i(TAG, message)
        } catch (e: RuntimeException) {
        }
    }

    fun w(message: String, error: Throwable? = null) {
        try {
            Log.w(TAG, message, error)
        } catch (e: RuntimeException) {
        }
    }

    fun e(message: String, error: Throwable? = null) {
        try {
            Log.e(TAG, message, error)
        } catch (e: RuntimeException) {
        }
    }
}
