package local.mornimane.manhwavault.offline.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** 未捕獲例外 ⇒ 統一交給引擎的 crashHandler。 */
internal class CrashExceptionHandler(
    errorKey: CoroutineExceptionHandler.Key,
    private val engine: OfflineEngineImpl,
) : AbstractCoroutineContextElement(errorKey), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Only uncaught coroutine exceptions arrive here; the context is ignored, so every failure
        // goes to one handler.
        engine.crashHandler(exception)
    }
}
