/*
 * Reads one JSON value as a typed policy setting and throws PolicyFormatException with the value's
 * dotted path on any type or range mismatch. obj and reader pass objects on to PolicyReader. list
 * wraps each element in a child PolicyValue whose path ends in its index, so a nested error names
 * a path such as x[2].
 */
package local.mornimane.manhwavault.offline.contracts

/**
 * One policy value with its dotted path; every type or range error names that path.
 */
class PolicyValue(private val value: JsonValue, private val path: String) {

    fun reader(): PolicyReader =
        PolicyReader.of(value as? JsonObject ?: throw fail("expected an object"), path)

    fun <T> obj(read: (PolicyReader) -> T): T = read(reader())

    /** Integral JSON numbers only: "2.0" and "1e3" are rejected. */
    fun long(min: Long = 0): Long {
        val v = (value as? JsonNumber)?.toLongOrNull() ?: throw fail("expected an integer")
        if (v < min) throw fail("must be >= $min, got $v")
        return v
    }

    fun int(min: Int = 0): Int {
        // long already enforces the minimum, widened to Long, so this line only adds the upper
        // bound. 3000000000 passes long but fails here.
        val v = long(min.toLong())
        if (v > Int.MAX_VALUE) throw fail("out of int range")
        return v.toInt()
    }

    fun double(min: Double = 0.0): Double {
        val v = (value as? JsonNumber)?.toDouble() ?: throw fail("expected a number")
        if (!v.isFinite()) throw fail("must be finite")
        if (v < min) throw fail("must be >= $min, got $v")
        return v
    }

    fun bool(): Boolean = (value as? JsonBool)?.value ?: throw fail("expected a boolean")

    fun string(): String = (value as? JsonString)?.value ?: throw fail("expected a string")

    /** Each element is read at `path[i]`. */
    fun <T> list(minSize: Int, read: (PolicyValue) -> T): List<T> {
        val items = (value as? JsonArray)?.items ?: throw fail("expected an array")
        // The size check runs before any element is read, so a short array fails at the array's
        // own path.
        if (items.size < minSize) throw fail("needs at least $minSize items")
        return items.mapIndexed { i, item -> read(PolicyValue(item, "$path[$i]")) }
    }

    fun <E> wire(values: Array<E>): E where E : Enum<E>, E : WireEnum {
        val s = string()
        // The match is exact and case-sensitive. The error lists every accepted wire string; for
        // MeteredPrompt it lists never, above-bytes, always.
        return values.firstOrNull { it.wire == s }
            ?: throw fail("unknown value \"$s\", expected one of ${values.joinToString { it.wire }}")
    }

    private fun fail(message: String) = PolicyFormatException(path, message)
}
