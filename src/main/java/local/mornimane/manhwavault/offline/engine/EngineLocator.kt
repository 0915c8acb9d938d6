package local.mornimane.manhwavault.offline.engine

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import java.lang.reflect.Modifier

/**
 * Finds the process-wide [OfflineEngineImpl]. Resolve in order:
 *  1. a live instance ([OfflineEngineImpl.Companion.getCurrent]);
 *  2. reflectively call the host's `OfflineRuntime.get(Context)` to start the engine, then re-check.
 * Throws a coded "engine unavailable" error when neither yields an engine.
 */
internal object EngineLocator {
    private const val RUNTIME_CLASS = "local.mornimane.manhwavault.offline.host.OfflineRuntime"

    fun get(context: Context): OfflineEngineImpl {
        // This fast path runs when the engine has already been started.
        OfflineEngineImpl.current?.let { return it }

        try {
            val runtime = Class.forName(RUNTIME_CLASS)
            val staticGet = runtime.methods.firstOrNull {
                // Only public methods are searched, and the match must take exactly one Context
                // parameter.
                it.name == "get" && it.parameterTypes.contentEquals(arrayOf<Class<*>>(Context::class.java))
            }
            if (staticGet != null && Modifier.isStatic(staticGet.modifiers)) {
                // The return value is ignored. Calling get only matters for starting the engine,
                // and the final check of current decides the result.
                staticGet.invoke(null, context.applicationContext)
            } else {
                // A Kotlin object or companion exposes `get` on its INSTANCE/Companion field
                // rather than as a static method.
                val instance = runtime.fields
                    .firstOrNull { it.name == "INSTANCE" || it.name == "Companion" }
                    ?.get(null)
                instance?.javaClass?.methods?.firstOrNull {
                    it.name == "get" && it.parameterTypes.contentEquals(arrayOf<Class<*>>(Context::class.java))
                }?.invoke(instance, context.applicationContext)
            }
        } catch (error: ReflectiveOperationException) {
            // InvocationTargetException is also a ReflectiveOperationException, so an exception
            // thrown inside get is logged here too. The code then falls through to the final
            // check.
            AndroidEngineLog.warn("OfflineRuntime is not available", error)
        }
        return OfflineEngineImpl.current
            ?: throw CodedException("ERR_ENGINE_UNAVAILABLE", "The offline engine is not available.", null)
    }
}
