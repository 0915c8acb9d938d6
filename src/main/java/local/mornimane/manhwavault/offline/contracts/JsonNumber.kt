package local.mornimane.manhwavault.offline.contracts

/** The numeric literal exactly as it appeared in the source document. */
data class JsonNumber(val raw: String) : JsonValue {

    /** Interpreted as IEEE-754 double. */
    fun toDouble(): Double = raw.toDouble()

    /** The value as an integer, or `null` when the literal carries a fraction or exponent. */
    fun toLongOrNull(): Long? =
        if (INTEGER.matches(raw)) raw.toLongOrNull() else null

    companion object {
        /**
         * Integer literals only: optional minus, no leading zeros. "1e3", "2.0" and "01" give
         * null, and so does overflow past Long.
         */
        private val INTEGER = Regex("-?(0|[1-9][0-9]*)")

        fun of(value: Long): JsonNumber = JsonNumber(value.toString())

        fun of(value: Int): JsonNumber = JsonNumber(value.toString())

        fun of(value: Double): JsonNumber {
            require(value.isFinite()) { "JSON numbers must be finite." }
            // toLong truncates, so 2.5 becomes 2, the comparison fails and the fraction is kept.
            val asLong = value.toLong()
            val integral = asLong.toDouble() == value
            // Integral values below 2^53 are written without a fraction.
            return if (integral && kotlin.math.abs(value) < 9_007_199_254_740_992.0) {
                JsonNumber(asLong.toString())
            } else {
                // Fractional or large values use Double.toString, for example 1.0E20.
                JsonNumber(value.toString())
            }
        }
    }
}
