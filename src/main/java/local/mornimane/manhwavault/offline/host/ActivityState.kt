package local.mornimane.manhwavault.offline.host

/** Foreground state of the app, observed via activity lifecycle callbacks. */
interface ActivityState {
    /**
     * True while at least one app activity is in the resumed state.
     */
    val isResumed: Boolean
}
