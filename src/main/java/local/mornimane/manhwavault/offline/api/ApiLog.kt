package local.mornimane.manhwavault.offline.api

import android.util.Log

/** Logger of the API layer; [Silent] drops everything, [Android] writes to logcat. */
interface ApiLog {
    fun info(message: String)

    fun warn(message: String, error: Throwable? = null)

    /** Discards messages and any attached error. */
    object Silent : ApiLog {
        override fun info(message: String) = Unit

        override fun warn(message: String, error: Throwable?) = Unit
    }

    /** A null error logs only the message, with no stack trace. */
    object Android : ApiLog {
        private const val TAG = "MVApi"

        override fun info(message: String) { Log.i(TAG, message) }

        override fun warn(message: String, error: Throwable?) { Log.w(TAG, message, error) }
    }
}
