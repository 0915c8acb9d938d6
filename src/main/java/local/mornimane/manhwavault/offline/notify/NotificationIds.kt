package local.mornimane.manhwavault.offline.notify

object NotificationIds {
    const val CHANNEL_ID = "offline-downloads"

    /** The ongoing progress notification. */
    const val PROGRESS = 7300

    /** The end-of-run summary. */
    const val SUMMARY = 7301

    /** Reason notices: "waiting for network", "paused - open the app to resume". */
    const val ATTENTION = 7302

    /**
     * The receiver compares the intent action with these strings, so they must stay unchanged.
     */
    const val ACTION_PAUSE = "local.mornimane.manhwavault.offline.action.PAUSE"
    const val ACTION_CANCEL = "local.mornimane.manhwavault.offline.action.CANCEL"

    /** Deep link into the library. */
    const val LIBRARY_URI = "manhwavault://library"

    // Fixed request codes for the notification's PendingIntents.
    const val REQUEST_OPEN = 7310
    /**
     * Distinct fixed codes keep the open, pause and cancel PendingIntents from matching and
     * replacing one another.
     */
    const val REQUEST_PAUSE = 7311
    const val REQUEST_CANCEL = 7312
}
