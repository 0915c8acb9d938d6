/*
 * Sends router log lines to Android's Log under the shared RouterLogger tag.
 */
package local.mornimane.manhwavault.offline.router

import android.util.Log

object AndroidRouterLogger : RouterLogger {
    override fun info(message: String) { Log.i(RouterLogger.TAG, message) }
    override fun warn(message: String, error: Throwable?) { Log.w(RouterLogger.TAG, message, error) }
}
