/*
 * Turns a SnapshotView and a HostNotice into the strings and progress numbers for the download
 * notifications. progress() drops finished series, builds the title and line from chapter counts
 * and speed, and takes its subtext from subText(), which picks one reason from a fixed priority
 * order. notice() maps each HostNotice to a NoticeContent under either the summary id or the
 * shared attention id, using summary() for the end-of-run text. Time formatting is passed in as a
 * function, while counts always use US digit grouping.
 */
package local.mornimane.manhwavault.offline.notify

import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.host.HostNotice
import java.util.Locale

/**
 * Pure mapping: snapshot in, notification strings out.
 */
object NotificationTexts {

    const val ACTION_CANCEL = "Cancel"
    const val ACTION_PAUSE = "Pause"
    const val APP_TITLE = "ManhwaVault downloads"
    const val CHANNEL_NAME = "Offline downloads"
    const val FGS_TIMEOUT = "Android paused background downloads for today - open ManhwaVault to continue"
    const val OPEN_APP_AUTH = "Open ManhwaVault to keep downloading"
    const val OPEN_APP_CONTINUE = "Open ManhwaVault to continue downloading"
    const val OPEN_APP_FASTER = "Open ManhwaVault to download faster"
    const val PAUSED_STORAGE = "Paused - storage almost full"
    const val PAUSED_USER = "Paused - open ManhwaVault to resume"
    const val PLAIN_SLOW = "Downloading slowly - open ManhwaVault to speed up"
    const val PREPARING = "Preparing downloads"
    const val PREPARING_CHAPTERS = "Preparing chapter list"
    const val RETRYING_SOON = "Retrying soon"
    const val STOPPED_BY_USER = "Stopped - open ManhwaVault to resume"
    const val WAITING_NETWORK = "Waiting for network"
    const val WAITING_WIFI = "Waiting for Wi-Fi"

    /**
     * Uses comma grouping whatever the device locale, so 12345 gives "12,345".
     */
    fun count(value: Int): String = String.format(Locale.US, "%,d", value)

    /**
     * Decimal units: 1,500,000 gives "1.5 MB/s", 1,500 gives "1 KB/s" because integer division
     * truncates, and 999 gives "999 B/s".
     */
    fun speed(bytesPerSec: Long): String = when {
        bytesPerSec >= 1_000_000 -> String.format(Locale.US, "%.1f MB/s", bytesPerSec / 1_000_000.0)
        bytesPerSec >= 1_000 -> "${bytesPerSec / 1_000} KB/s"
        else -> "$bytesPerSec B/s"
    }

    fun retryingAt(time: String): String = "Retrying at $time"

    fun progress(view: SnapshotView, hostKind: HostKind, formatTime: (Long) -> String): ProgressContent {
        val active = view.series.filter { it.state !in FINISHED }
        // With nothing active, the notification shows an indeterminate preparing state. subText
        // returns null for the empty list. The last flag is false only when series exist and every
        // one is done or error.
        if (active.isEmpty()) {
            return ProgressContent(
                PREPARING,
                PREPARING_CHAPTERS,
                subText(active, hostKind, formatTime),
                0,
                0,
                true,
                view.series.isEmpty(),
            )
        }
        val title = if (active.size == 1) {
            active[0].seriesTitle?.let { "Downloading $it" } ?: "Downloading 1 title"
        } else {
            "Downloading ${count(active.size)} titles"
        }
        val committed = active.sumOf { it.committedChapters }
        val total = active.sumOf { it.totalChapters }
        val line = buildList {
            // The chapter label appears only for a single active series, e.g. "Ch. 12 - 3 of 40
            // chapters - 250 KB/s".
            if (active.size == 1) active[0].activeChapterLabel?.let { add("Ch. $it") }
            add(if (total > 0) "${count(committed)} of ${count(total)} chapters" else PREPARING_CHAPTERS)
            if (view.bytesPerSec > 0) add(speed(view.bytesPerSec))
        }.joinToString(" - ")
        // Indeterminate while there is no page estimate or a series is still
        // resolving its chapter list.
        val pagesTotal = active.sumOf { it.pagesTotalEstimate }
        val pagesDone = active.sumOf { it.pagesDone }
        val anyResolving = active.any { it.state == "planning" && it.totalChapters == 0 }
        val indeterminate = pagesTotal <= 0 || anyResolving
        // Pages are Long sums, so done is clamped into 0..total and both values are capped at
        // Int.MAX_VALUE. For example, 5 done of 3 estimated shows 3 of 3.
        return ProgressContent(
            title,
            line,
            subText(active, hostKind, formatTime),
            if (indeterminate) 0 else pagesDone.coerceIn(0, pagesTotal).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            if (indeterminate) 0 else pagesTotal.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            indeterminate,
            true,
        )
    }

    /**
     * The subtext: the sources in use while transferring, otherwise the
     * reason the queue is held.
     */
    fun subText(active: List<SeriesProgressView>, hostKind: HostKind, formatTime: (Long) -> String): String? {
        // Only the first matching branch applies: transferring, network, Wi-Fi, storage, app,
        // retry, user pause, user stop. So one series downloading and another waiting for network
        // shows source names.
        val states = active.map { it.state }.toSet()
        when {
            states.any { it in TRANSFERRING } -> {
                // On the plain worker host, the slow-download hint replaces the source list.
                if (hostKind == HostKind.WORKER_PLAIN) return PLAIN_SLOW
                val live = active.filter { it.state in TRANSFERRING }
                // Both the keys and the display names are deduplicated, so "webtoon" and
                // "webtoons" show WEBTOON once. An empty source list yields null.
                val sources = live.flatMap { it.sources }.distinct()
                    .map { sourceName(it) }.distinct()
                return sources.takeIf { it.isNotEmpty() }?.joinToString(", ")
            }
            "waiting-network" in states -> return WAITING_NETWORK
            "waiting-wifi" in states -> return WAITING_WIFI
            "paused-storage" in states -> return PAUSED_STORAGE
            "waiting-app" in states -> return OPEN_APP_AUTH
            "waiting-retry" in states -> {
                // This takes the earliest retry time across all active series, not only the
                // waiting ones. If none has a time, the generic text is used.
                val soonest = active.mapNotNull { it.nextRetryAtMs }.minOrNull()
                return soonest?.let { retryingAt(formatTime(it)) } ?: RETRYING_SOON
            }
            "paused-user" in states -> return PAUSED_USER
            "stopped-by-user" in states -> return STOPPED_BY_USER
        }
        // Reached for an empty list or for states not named above.
        return null
    }

    /**
     * Waiting chapters are counted over every series, finished ones included. For example, a delta
     * of 1 with 3 waiting gives "Downloaded 1 chapter - 3 waiting for another source".
     */
    fun summary(committedDelta: Int, view: SnapshotView): String? {
        val waiting = view.series.sumOf { it.awaitingSourceChapters }
        if (committedDelta <= 0 && waiting <= 0) return null
        return buildList {
            if (committedDelta > 0) add("Downloaded ${count(committedDelta)} ${if (committedDelta == 1) "chapter" else "chapters"}")
            if (waiting > 0) add("${count(waiting)} waiting for another source")
        }.joinToString(" - ")
    }

    /** [retryAtMs] carries a concrete re-check time for [HostNotice.WAITING_RETRY]. */
    fun notice(
        notice: HostNotice,
        view: SnapshotView,
        committedDelta: Int,
        retryAtMs: Long?,
        formatTime: (Long) -> String,
    ): NoticeContent? = when (notice) {
        HostNotice.NONE -> null
        // A summary with nothing to report produces no notice.
        HostNotice.SUMMARY -> summary(committedDelta, view)
            ?.let { NoticeContent(NotificationIds.SUMMARY, "Downloads finished", it) }
        // Every notice except the summary uses the attention id, so a newer reason notice takes
        // the place of the previous one.
        HostNotice.WAITING_NETWORK -> NoticeContent(NotificationIds.ATTENTION, APP_TITLE, WAITING_NETWORK)
        // Without a concrete time, no retry notice is produced, unlike subText's generic fallback.
        HostNotice.WAITING_RETRY -> retryAtMs?.let {
            NoticeContent(NotificationIds.ATTENTION, APP_TITLE, retryingAt(formatTime(it)))
        }
        HostNotice.PAUSED_USER -> NoticeContent(NotificationIds.ATTENTION, APP_TITLE, PAUSED_USER)
        HostNotice.PAUSED_STORAGE -> NoticeContent(NotificationIds.ATTENTION, APP_TITLE, PAUSED_STORAGE)
        HostNotice.OPEN_APP -> NoticeContent(NotificationIds.ATTENTION, APP_TITLE, OPEN_APP_AUTH)
        HostNotice.PLAIN_SLOW -> NoticeContent(NotificationIds.ATTENTION, APP_TITLE, OPEN_APP_FASTER)
        HostNotice.CONTINUE_LIMIT -> NoticeContent(NotificationIds.ATTENTION, APP_TITLE, OPEN_APP_CONTINUE)
        HostNotice.FGS_TIMEOUT -> NoticeContent(
            NotificationIds.ATTENTION,
            APP_TITLE,
            FGS_TIMEOUT,
        )
        HostNotice.STOPPED_BY_USER -> NoticeContent(NotificationIds.ATTENTION, APP_TITLE, STOPPED_BY_USER)
    }

    /**
     * Planning counts as transferring here, so a planning series shows source names rather than a
     * wait reason.
     */
    private val TRANSFERRING = setOf("planning", "resolving", "downloading")
    /**
     * Done and error series are left out of progress entirely.
     */
    private val FINISHED = setOf("done", "error")

    /** Source keys to notification words; anything unknown falls back to a titlecase. */
    private val SOURCE_NAMES = mapOf(
        "mangadex" to "MangaDex",
        "webtoons" to "WEBTOON",
        "webtoon" to "WEBTOON",
        "roliascan" to "RoliaScan",
        "weebcentral" to "Weeb Central",
        "likemanga" to "LikeManga",
        "mangahere" to "MangaHere",
        "mangatown" to "MangaTown",
        "mangaoi" to "MangaOi",
    )

    /**
     * The lookup is lowercased, but the fallback only titlecases the original first character, so
     * "newSite" becomes "NewSite".
     */
    fun sourceName(key: String): String =
        SOURCE_NAMES[key.lowercase(Locale.ROOT)]
            ?: key.replaceFirstChar { it.titlecase(Locale.ROOT) }
}
