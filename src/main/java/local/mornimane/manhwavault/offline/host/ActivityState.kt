package local.mornimane.manhwavault.offline.host

/** Foreground state of the app, observed via activity lifecycle callbacks. */
internal interface ActivityState {
    /**
     * True while at least one app activity is in the resumed state.
     */
    fun isResumed(): Boolean
}
