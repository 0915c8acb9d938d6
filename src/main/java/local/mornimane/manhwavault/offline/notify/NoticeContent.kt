package local.mornimane.manhwavault.offline.notify

/**
 * A one-off notice: the notification id it is posted under, its title and its text.
 */
data class NoticeContent(
    val id: Int,
    val title: String,
    val text: String,
)
