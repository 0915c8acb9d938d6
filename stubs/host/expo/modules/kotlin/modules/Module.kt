// Stand-in for Expo's Module and its definition DSL (expo-modules-core): a module declares its
// name, events, lifecycle hooks and functions in `definition()`; the host (ReactHost) keeps that
// definition, calls the functions by name with JavaScript values and delivers `sendEvent` to the
// JavaScript listeners. Only the DSL members this project uses.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.functions.FunctionComponent
import kotlin.reflect.typeOf

abstract class Module {
  /** Set by the host when it creates the module. */
  internal var holder: ModuleHolder? = null

  val appContext: AppContext
    get() = requireNotNull(holder) { "The module wasn't created by a host; it has no app context." }.appContext

  abstract fun definition(): ModuleDefinitionData

  /** Sends [name] with [body] to the JavaScript listeners of this module; [name] must be in `Events`. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    requireNotNull(holder) { "The module wasn't created by a host; it can't send events." }.emit(name, body)
  }
}

/** What a module's definition declares. */
class ModuleDefinitionData internal constructor(
  internal val name: String,
  internal val events: Set<String>,
  internal val onCreate: List<() -> Unit>,
  internal val onDestroy: List<() -> Unit>,
  internal val onStartObserving: Map<String, List<() -> Unit>>,
  internal val onStopObserving: Map<String, List<() -> Unit>>,
  internal val functions: Map<String, FunctionComponent>,
)

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

class ModuleDefinitionBuilder @PublishedApi internal constructor(private val module: Module) {
  private var name: String? = null
  private val events = LinkedHashSet<String>()
  private val onCreate = ArrayList<() -> Unit>()
  private val onDestroy = ArrayList<() -> Unit>()
  private val onStartObserving = HashMap<String, MutableList<() -> Unit>>()
  private val onStopObserving = HashMap<String, MutableList<() -> Unit>>()
  private val asyncBuilders = LinkedHashMap<String, AsyncFunctionBuilder>()
  @PublishedApi internal val functions = LinkedHashMap<String, FunctionComponent>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate += body }

  fun OnDestroy(body: () -> Unit) { onDestroy += body }

  /** [body] runs when JavaScript adds the first listener of [eventName]. */
  fun OnStartObserving(eventName: String, body: () -> Unit) { onStartObserving.getOrPut(eventName) { ArrayList() } += body }

  /** [body] runs when JavaScript removes the last listener of [eventName]. */
  fun OnStopObserving(eventName: String, body: () -> Unit) { onStopObserving.getOrPut(eventName) { ArrayList() } += body }

  // Synchronous functions: run on the caller's (JavaScript) thread.
  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) {
    functions[name] = FunctionComponent(emptyList(), false, { body() })
  }

  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionComponent(listOf(typeOf<P0>()), false, { body(it[0] as P0) })
  }

  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionComponent(listOf(typeOf<P0>(), typeOf<P1>()), false, { body(it[0] as P0, it[1] as P1) })
  }

  inline fun <R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = FunctionComponent(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), false, {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    })
  }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) {
    functions[name] = FunctionComponent(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), false, {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    })
  }

  // Asynchronous functions: run on the host's module queue; JavaScript gets a promise.
  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) {
    functions[name] = FunctionComponent(emptyList(), true, { body() })
  }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionComponent(listOf(typeOf<P0>()), true, { body(it[0] as P0) })
  }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionComponent(listOf(typeOf<P0>(), typeOf<P1>()), true, { body(it[0] as P0, it[1] as P1) })
  }

  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = FunctionComponent(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true, {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    })
  }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) {
    functions[name] = FunctionComponent(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), true, {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    })
  }

  /** The `AsyncFunction(name) Coroutine { ... }` form. */
  fun AsyncFunction(name: String): AsyncFunctionBuilder = AsyncFunctionBuilder(name).also { asyncBuilders[name] = it }

  @PublishedApi internal fun build(): ModuleDefinitionData {
    asyncBuilders.forEach { (name, builder) -> functions[name] = requireNotNull(builder.component) { "AsyncFunction($name) has no body" } }
    return ModuleDefinitionData(
      name ?: module.javaClass.simpleName, events, onCreate, onDestroy, onStartObserving, onStopObserving, functions,
    )
  }
}
