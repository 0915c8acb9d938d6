package local.mornimane.manhwavault.offline.notify

/**
 * What the progress notification should show: title, text, optional sub-text, progress and whether
 * actions are offered.
 */
data class ProgressContent(
    val title: String,
    val text: String,
    val subText: String?,
    val progress: Int,
    val max: Int,
    val indeterminate: Boolean,
    val showActions: Boolean,
)
