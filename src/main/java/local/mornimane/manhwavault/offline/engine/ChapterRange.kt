/*
 * Picks the chapters to process, in reading order, from an unordered chapter list. select sorts
 * the items with a stable merge sort driven by compare. compare orders by the parsed leading
 * number of each label, then by publishedAt, then by id. select then drops everything before the
 * start chapter, and for the "sample" scope keeps only the first sampleSize.
 */
package local.mornimane.manhwavault.offline.engine

object ChapterRange {
    data class Item(
        val id: Long,
        val chapterNumber: String?,
        val publishedAt: String?,
    )

    data class Selection(
        val chapterIds: List<Long>,
        val availableTotal: Int,
        val startChapterId: Long?,
    )

    /**
     * availableTotal counts chapters from the start onward before sampling. Example: five
     * chapters, start at the third, scope "sample", sampleSize 2 gives two ids and availableTotal
     * 3.
     */
    fun select(chapters: List<Item>, startChapterId: Long?, scope: String, sampleSize: Int): Selection {
        val ordered = chapters.stableSortedWith { a, b -> compare(a, b) }
        // An unknown start chapter falls back to the beginning of the list.
        val start = startChapterId?.let { target -> ordered.indexOfFirst { it.id == target } } ?: 0
        val scoped = ordered.drop(if (start >= 0) start else 0)
        /**
         * Any other scope keeps everything from the start, and take rejects a negative sampleSize.
         */
        val selected = if (scope == "sample") scoped.take(sampleSize) else scoped
        return Selection(selected.map { it.id }, scoped.size, selected.firstOrNull()?.id)
    }

    // Parses the leading numeric part of a chapter label; unparsable or non-finite values sort last.
    fun chapterNumber(value: String?): Double {
        val normalized = value.orEmpty().trimStart { it.isWhitespace() || it == '\uFEFF' }
        // Only a prefix must match, so "12.5 extra" gives 12.5 while "Ch 3" has no leading number
        // and gives infinity.
        val match = Regex("""^[+-]?(Infinity|(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?)""").find(normalized)
            ?: return Double.POSITIVE_INFINITY
        val token = match.value
        val numeric = when {
            token.endsWith("Infinity") -> when {
                token.startsWith("-") -> Double.NEGATIVE_INFINITY
                token.startsWith("+") -> Double.POSITIVE_INFINITY
                else -> Double.POSITIVE_INFINITY
            }
            else -> token.toDoubleOrNull() ?: Double.NaN
        }
        // An overflowing "1e999" and even "-Infinity" end as positive infinity here, so both sort
        // last.
        return if (numeric.isFinite()) numeric else Double.POSITIVE_INFINITY
    }

    private fun compare(a: Item, b: Item): Int {
        val leftNumber = chapterNumber(a.chapterNumber)
        val rightNumber = chapterNumber(b.chapterNumber)
        val numberDelta = leftNumber - rightNumber
        // Any nonzero difference decides here, so unparsable chapters (infinity) sort after every
        // numbered one; equal numbers, and two infinities (NaN), fall through to publishedAt.
        if (!numberDelta.isNaN() && numberDelta != 0.0) {
            return if (numberDelta < 0) -1 else 1
        }

        val leftPublished = a.publishedAt.orEmpty()
        val rightPublished = b.publishedAt.orEmpty()
        // Dates compare as plain strings, and a missing one counts as empty, so it sorts first.
        val publishedDelta = leftPublished.compareTo(rightPublished)
        if (publishedDelta != 0) {
            return publishedDelta
        }

        return a.id.compareTo(b.id)
    }

    // Merge sort that keeps the original order of equal elements.
    private fun <T> List<T>.stableSortedWith(comparator: (T, T) -> Int): List<T> {
        if (size < 2) return toList()
        val middle = size / 2
        val left = subList(0, middle).stableSortedWith(comparator)
        val right = subList(middle, size).stableSortedWith(comparator)
        val merged = ArrayList<T>(size)
        var leftIndex = 0
        var rightIndex = 0
        while (leftIndex < left.size && rightIndex < right.size) {
            // Taking the right element only when strictly smaller keeps left elements first on
            // ties, which makes the sort stable.
            if (comparator(right[rightIndex], left[leftIndex]) < 0) {
                merged.add(right[rightIndex++])
            } else {
                merged.add(left[leftIndex++])
            }
        }
        while (leftIndex < left.size) merged.add(left[leftIndex++])
        while (rightIndex < right.size) merged.add(right[rightIndex++])
        return merged
    }
}
