/*
 * Functional interface, so a lambda can receive an owner, a kind and a text for auth attention.
 */
package local.mornimane.manhwavault.offline.api

fun interface AuthAttentionListener {
    fun onAuthAttention(owner: String, kind: String, text: String)
}
