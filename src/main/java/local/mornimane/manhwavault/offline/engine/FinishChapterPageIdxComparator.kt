/*
 * Returns negative when a's idx is smaller, e.g. idx 1 against idx 4, else zero or positive.
 */
package local.mornimane.manhwavault.offline.engine

import java.util.Comparator

/** Orders pages by index. */
class FinishChapterPageIdxComparator : Comparator<PageRow> {
    override fun compare(
        a: PageRow,
        b: PageRow,
    ) = compareValues(a.idx, b.idx)
}
