/*
 * Keeps the in-memory record of work in progress: series sets for manifests, subscription checks
 * and covers, resolve tickets per chapter, and page tickets. Per-family page counts stay in step
 * with pages only when pages change through addPage and removePage. clear empties everything,
 * including the counts.
 */
package local.mornimane.manhwavault.offline.engine

/** In-memory registry of in-flight tickets. */
class InFlight {
    val manifests = HashSet<SeriesKey>()
    val subscriptionChecks = HashSet<SeriesKey>()
    val covers = HashSet<SeriesKey>()
    val resolves = HashMap<ChapterKey, ResolveTicket>()
    /**
     * Keyed by attempt id and page index.
     */
    val pages = HashMap<Pair<String, Int>, PageTicket>()
    /**
     * Number of page tickets in each family. A family is removed when its count reaches zero, so
     * an absent family means zero.
     */
    private val familyCounts = HashMap<String, Int>()

    /**
     * familyCounts is left out because it mirrors pages.
     */
    val isEmpty: Boolean
        get() = manifests.isEmpty() && subscriptionChecks.isEmpty() && covers.isEmpty() &&
            resolves.isEmpty() && pages.isEmpty()

    fun addPage(attemptId: String, idx: Int, ticket: PageTicket) {
        // The count rises only for a new key; replacing a ticket under an existing key leaves the
        // counts as they are.
        if (pages.put(attemptId to idx, ticket) == null) {
            familyCounts[ticket.family] = pagesInFamily(ticket.family) + 1
        }
    }

    fun removePage(attemptId: String, idx: Int): PageTicket? {
        // An unknown key returns null and leaves the counts untouched.
        val ticket = pages.remove(attemptId to idx) ?: return null
        val remaining = pagesInFamily(ticket.family) - 1
        if (remaining <= 0) familyCounts.remove(ticket.family) else familyCounts[ticket.family] = remaining
        return ticket
    }

    fun pagesInFamily(family: String): Int = familyCounts[family] ?: 0

    /**
     * Scans every key, and the indexes come out in HashMap order rather than sorted.
     */
    fun pagesOf(attemptId: String): List<Int> =
        pages.keys.filter { it.first == attemptId }.map { it.second }

    /**
     * Linear count over all page tickets.
     */
    fun pagesOfSeries(series: SeriesKey): Int =
        pages.values.count { it.series == series }

    fun clear() {
        manifests.clear()
        subscriptionChecks.clear()
        covers.clear()
        resolves.clear()
        pages.clear()
        familyCounts.clear()
    }
}
