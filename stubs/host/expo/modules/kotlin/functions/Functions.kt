// Stand-in for Expo's function components (expo-modules-core): what a module definition keeps for
// each `Function` / `AsyncFunction` it declares (the declared parameter types, so that the host can
// convert JavaScript values to them, and the body), and the `AsyncFunction(name) Coroutine { }` form.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.functions

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * One declared function. [async] is false for `Function` (runs on the caller's thread) and true for
 * `AsyncFunction` (runs on the host's module queue); a `Coroutine` body is [suspendBody].
 */
class FunctionComponent @PublishedApi internal constructor(
  val paramTypes: List<KType>,
  val async: Boolean,
  val body: ((List<Any?>) -> Any?)?,
  val suspendBody: (suspend (List<Any?>) -> Any?)? = null,
)

/** What `AsyncFunction(name)` returns; `Coroutine { }` gives it its suspend body. */
class AsyncFunctionBuilder @PublishedApi internal constructor(val name: String) {
  @PublishedApi internal var component: FunctionComponent? = null
}

inline infix fun <R> AsyncFunctionBuilder.Coroutine(crossinline block: suspend () -> R) {
  component = FunctionComponent(emptyList(), true, null) { block() }
}

inline infix fun <R, reified P0> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0) -> R) {
  component = FunctionComponent(listOf(typeOf<P0>()), true, null) { block(it[0] as P0) }
}

inline infix fun <R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(crossinline block: suspend (P0, P1) -> R) {
  component = FunctionComponent(listOf(typeOf<P0>(), typeOf<P1>()), true, null) { block(it[0] as P0, it[1] as P1) }
}

inline infix fun <R, reified P0, reified P1, reified P2> AsyncFunctionBuilder.Coroutine(
  crossinline block: suspend (P0, P1, P2) -> R,
) {
  component = FunctionComponent(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true, null) {
    block(it[0] as P0, it[1] as P1, it[2] as P2)
  }
}

inline infix fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunctionBuilder.Coroutine(
  crossinline block: suspend (P0, P1, P2, P3) -> R,
) {
  component = FunctionComponent(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), true, null) {
    block(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}
