/*
 * A coroutine context element that forwards every uncaught coroutine exception to the engine's
 * crashHandler, whatever context it came from.
 */
package local.mornimane.manhwavault.offline.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Uncaught exceptions ⇒ all go to the engine's crashHandler. */
internal class CrashExceptionHandler(
    errorKey: CoroutineExceptionHandler.Key,
    private val engine: OfflineEngineImpl,
) : AbstractCoroutineContextElement(errorKey), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Unlike the engine's own scope handler, this passes Errors on too, and it does not log or
        // rethrow anything itself.
        engine.crashHandler(exception)
    }
}
