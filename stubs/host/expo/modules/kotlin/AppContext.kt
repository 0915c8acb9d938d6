// Stand-in for Expo's AppContext and module registry (expo-modules-core): what a Module sees of its
// host (the React context, the current activity), the host's queue for async functions, and the
// modules listed in expo-module.config.json, each created when JavaScript first needs it.
@file:Suppress("UNCHECKED_CAST")

package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.ExpoModulesPackageList
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AppContext internal constructor(private val host: ReactHost) {
  val reactContext: Context? get() = host.reactContext
  val currentActivity: Activity? get() = host.currentActivity

  // Expo runs async functions on one background queue owned by the app context.
  private val queue = Executors.newSingleThreadExecutor { r -> Thread(r, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }
  internal val scope = CoroutineScope(SupervisorJob() + queue.asCoroutineDispatcher())
  internal val registry = ModuleRegistry(this)

  internal fun destroy() {
    registry.destroy()
    scope.cancel()
    queue.shutdown()
  }
}

/**
 * Here a listed module class is created, and its OnCreate hooks run, only when a lookup reaches it
 * in the list. Expo registers every listed module and runs their OnCreate hooks when the app
 * context is created.
 */
internal class ModuleRegistry(private val appContext: AppContext) {
  private val pending = ArrayDeque(ExpoModulesPackageList.modules)
  private val holders = LinkedHashMap<String, ModuleHolder>()

  /** The module named [name] in JavaScript; listed classes are created in order until it is found. */
  @Synchronized fun get(name: String): ModuleHolder {
    holders[name]?.let { return it }
    while (pending.isNotEmpty()) {
      val className = pending.removeFirst()
      val module = try {
        Class.forName(className, true, javaClass.classLoader).getDeclaredConstructor().newInstance() as Module
      } catch (e: ReflectiveOperationException) {
        System.err.println("expo: module $className is not available: $e"); continue
      } catch (e: LinkageError) {
        System.err.println("expo: module $className is not available: $e"); continue
      }
      val holder = ModuleHolder(module, appContext)
      holders[holder.definition.name] = holder
      if (holder.definition.name == name) return holder
    }
    throw IllegalArgumentException("Cannot find native module '$name'")
  }

  @Synchronized fun destroy() {
    // OnDestroy therefore runs only for modules some lookup has created so far.
    holders.values.forEach { holder -> holder.definition.onDestroy.forEach { it() } }
    holders.clear()
  }
}

internal class ModuleHolder(val module: Module, val appContext: AppContext) {
  val definition: ModuleDefinitionData
  private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Map<String, Any?>?) -> Unit>>()

  init {
    module.holder = this
    definition = module.definition()
    definition.onCreate.forEach { it() }
  }

  fun emit(event: String, body: Map<String, Any?>?) {
    require(event in definition.events) { "Unsupported event: $event." }
    val current = listeners[event]?.takeIf { it.isNotEmpty() } ?: return
    val value = JSValues.toJs(body) as Map<String, Any?>?
    current.forEach { it(value) }
  }

  fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit): AutoCloseable {
    synchronized(this) {
      val list = listeners.getOrPut(event) { CopyOnWriteArrayList() }
      list += listener
      if (list.size == 1) definition.onStartObserving[event]?.forEach { it() }
    }
    return AutoCloseable {
      synchronized(this) {
        val list = listeners[event]
        if (list != null && list.remove(listener) && list.isEmpty()) definition.onStopObserving[event]?.forEach { it() }
      }
    }
  }

  fun call(function: String, args: List<Any?>): CompletableFuture<Any?> {
    val fn = definition.functions[function]
      ?: throw IllegalArgumentException("${definition.name}.$function is not a function")
    val result = CompletableFuture<Any?>()
    try {
      val values = JSValues.arguments(args, fn.paramTypes)
      if (!fn.async) return result.apply { complete(JSValues.toJs(fn.body!!(values))) }
      appContext.scope.launch {
        try {
          val suspendBody = fn.suspendBody
          result.complete(JSValues.toJs(if (suspendBody != null) suspendBody(values) else fn.body!!(values)))
        } catch (e: Throwable) {
          result.completeExceptionally(coded(e))
          if (e is kotlinx.coroutines.CancellationException) throw e
        }
      }.invokeOnCompletion { e -> if (e != null) result.completeExceptionally(coded(e)) }
    } catch (e: Throwable) {
      result.completeExceptionally(coded(e))
    }
    return result
  }

  // Errors that are not coded reach JavaScript as Expo's UnexpectedException.
  private fun coded(e: Throwable): CodedException = e as? CodedException ?: CodedException("ERR_UNEXPECTED", e.toString(), e)
}
