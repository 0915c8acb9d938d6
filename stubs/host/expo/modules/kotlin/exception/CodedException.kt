// Stand-in for Expo's CodedException (expo-modules-core): an error with the code JavaScript reads
// as `error.code`. Only the members this project calls.
package expo.modules.kotlin.exception

open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause)

/** Stand-in for Expo's `Exceptions` holder; only the one error this project throws. */
object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The react context has been lost", null)
}
