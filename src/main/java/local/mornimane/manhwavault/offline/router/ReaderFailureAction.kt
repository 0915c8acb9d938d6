/*
 * Failure handling choices for the reader, each with its own lowercase wire string.
 */
package local.mornimane.manhwavault.offline.router

enum class ReaderFailureAction(val wire: String) { OVERRIDE("override"), SWITCH("switch"), DEGRADED("degraded"), FAIL("fail") }
