/*
 * Sends engine info and warning messages to the Android log under one fixed tag; warnings carry an
 * optional throwable.
 */
package local.mornimane.manhwavault.offline.engine

import android.util.Log

/** Default [EngineLog] implementation using `android.util.Log`. */
object AndroidEngineLog : EngineLog {
    private const val TAG = "MVEngine"
    override fun info(message: String) { Log.i(TAG, message) }
    override fun warn(message: String, error: Throwable?) {
        Log.w(TAG, message, error)
    }
}
