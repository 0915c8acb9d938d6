package local.mornimane.manhwavault.offline.router

// Only wakes the release select; the ready value itself is not used.
internal suspend fun onHedgeReady(ready: Boolean) {
}
