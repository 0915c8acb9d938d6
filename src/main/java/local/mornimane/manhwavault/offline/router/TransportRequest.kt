/*
 * Holds one request's URL and headers; a list of pairs keeps header order and allows repeated
 * names.
 */
package local.mornimane.manhwavault.offline.router

data class TransportRequest(val url: String, val headers: List<Pair<String, String>>)
