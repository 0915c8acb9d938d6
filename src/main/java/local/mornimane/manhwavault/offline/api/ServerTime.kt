/*
 * Turns server timestamp values into epoch milliseconds, returning null for anything it cannot
 * read. Strings go through a strict ISO-8601 regex and a hand-written calendar conversion, and
 * numbers are read as epoch seconds or milliseconds depending on size. No time-zone database is
 * used: only the explicit offset or Z in the text is applied.
 */
package local.mornimane.manhwavault.offline.api

import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue

/** Converts server-supplied timestamps to epoch milliseconds. */
object ServerTime {
    private val ISO = Regex(
        "^(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?([Zz]|[+-]\\d{2}(?::?\\d{2})?)$",
    )

    /**
     * Positive numbers below this are read as seconds and scaled, e.g. 1_700_000_000 becomes
     * 1_700_000_000_000; larger ones are taken as milliseconds already.
     */
    private const val EPOCH_SECONDS_LIMIT = 100_000_000_000L

    fun epochMsOrNull(value: JsonValue?): Long? {
        if (value is JsonString) return parseIsoOrNull(value.value.trim())
        if (value !is JsonNumber) return null
        // Zero, negative or unreadable numbers yield null.
        val number = value.asLongOrNull()?.takeIf { it > 0 } ?: return null
        return if (number < EPOCH_SECONDS_LIMIT) number * 1000 else number
    }

    fun parseIsoOrNull(text: String): Long? {
        val match = ISO.matchEntire(text) ?: return null
        val year = match.groupValues[1].toInt()
        val month = match.groupValues[2].toInt()
        val day = match.groupValues[3].toInt()
        val hour = match.groupValues[4].toInt()
        val minute = match.groupValues[5].toInt()
        val second = match.groupValues[6].ifEmpty { "0" }.toInt()
        // Fraction digits are padded or cut to three, truncating rather than rounding: .5 gives
        // 500 and .123987 gives 123.
        val millis = match.groupValues[7]
            .ifEmpty { "0" }
            .padEnd(3, '0')
            .substring(0, 3)
            .toInt()
        // Checks against the real calendar, so 2023-02-29 fails; second 60 is accepted and simply
        // counts into the next minute.
        if (month !in 1..12 || day !in 1..daysInMonth(year, month) ||
            hour > 23 || minute > 59 || second > 60
        ) return null
        val offsetMinutes = parseOffsetMinutes(match.groupValues[8]) ?: return null

        val epochDays = daysFromCivil(year, month, day)
        val secondsOfDay = hour * 3600L + minute * 60L + second
        val localEpochSeconds = epochDays * 86_400L + secondsOfDay
        // Subtracting the offset moves local time to UTC: 1970-01-01T02:00+02:00 gives 7200 local
        // seconds minus 7200, so 0.
        return (localEpochSeconds - offsetMinutes * 60L) * 1000 + millis
    }

    private fun parseOffsetMinutes(zone: String): Long? {
        if (zone == "Z" || zone == "z") return 0L
        // The regex guarantees a sign and two hour digits here; removing the colon lets +05:30 and
        // +0530 parse alike, and +05 means zero minutes.
        val sign = if (zone[0] == '-') -1 else 1
        val digits = zone.substring(1).replace(":", "")
        val hours = digits.substring(0, 2).toInt()
        val minutes = if (digits.length > 2) digits.substring(2).toInt() else 0
        if (hours > 23 || minutes > 59) return null
        return sign * (hours * 60L + minutes)
    }

    private fun isLeap(year: Int): Boolean =
        (year % 4 == 0 && year % 100 != 0) || year % 400 == 0

    private fun daysInMonth(year: Int, month: Int): Int = when (month) {
        2 -> if (isLeap(year)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    /** Days since 1970-01-01 for a proleptic Gregorian calendar date. */
    private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
        // Counts years from March so the leap day ends the year; e.g. 1970-01-01 gives y 1969, era
        // 4, dayOfYear 306, and the sum 719468 cancels to day 0.
        val y = (if (month <= 2) year - 1 else year).toLong()
        val era = Math.floorDiv(y, 400L)
        val yearOfEra = y - era * 400
        val dayOfYear = (153L * (if (month > 2) month - 3 else month + 9) + 2) / 5 + day - 1
        val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
        return era * 146097 + dayOfEra - 719_468L
    }
}
