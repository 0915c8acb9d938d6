/*
 * Functional interface, so a lambda can receive auth snapshots directly.
 */
package local.mornimane.manhwavault.offline.api

fun interface AuthStateListener {
    fun onAuthState(snapshot: EngineAuthSnapshot)
}
