package local.mornimane.manhwavault.offline.contracts

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * A supervised scope whose uncaught failures go to [create]'s `onException` instead of
 * crashing the process; one failed child does not cancel its siblings.
 */
object ProcessSafeScope {
    fun create(name: String, context: CoroutineContext, onException: (Throwable) -> Unit): CoroutineScope =
        CoroutineScope(
            SupervisorJob() + context + CoroutineName(name) +
                CoroutineExceptionHandler { _, error -> onException(error) },
        )
}
