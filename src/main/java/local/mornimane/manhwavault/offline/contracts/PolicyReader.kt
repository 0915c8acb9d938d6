package local.mornimane.manhwavault.offline.contracts

/**
 * Reads one object strictly and tracks which keys were read, so [done] can reject the
 * leftovers.
 */
class PolicyReader private constructor(private val obj: JsonObject, private val path: String) {
    private val seen = HashSet<String>()

    /**
     * At the root the path is empty, so a top-level key gets no leading dot: "lanes" at the root,
     * "lanes.bulk" one level down.
     */
    private fun childPath(key: String) = if (path.isEmpty()) key else "$path.$key"

    /** Required key; throws when it is missing. */
    fun field(key: String): PolicyValue {
        // The key is marked read before the lookup, so done never reports it as unknown.
        seen.add(key)
        val value = obj.fields[key] ?: throw PolicyFormatException(childPath(key), "missing key")
        return PolicyValue(value, childPath(key))
    }

    fun int(key: String, min: Int = 0): Int = field(key).int(min)
    fun long(key: String, min: Long = 0): Long = field(key).long(min)
    fun double(key: String, min: Double = 0.0): Double = field(key).double(min)
    fun bool(key: String): Boolean = field(key).bool()
    fun string(key: String): String = field(key).string()

    fun longList(key: String, minSize: Int = 0, min: Long = 0) = field(key).list(minSize) { it.long(min) }
    fun intList(key: String, minSize: Int = 0, min: Int = 0) = field(key).list(minSize) { it.int(min) }
    fun stringList(key: String, minSize: Int = 0) = field(key).list(minSize) { it.string() }
    fun <E> wire(key: String, values: Array<E>) where E : Enum<E>, E : WireEnum =
        field(key).wire(values)

    /**
     * Supplies enumValues for the array overload, which needs the reified type.
     */
    inline fun <reified E> wire(key: String) where E : Enum<E>, E : WireEnum =
        wire(key, enumValues<E>())

    /** A nested object is read with its own reader. */
    fun <T> obj(key: String, read: (PolicyReader) -> T): T = read(field(key).reader())

    /** An object used as a map; every key must be non-empty. */
    fun <T> map(key: String, read: (PolicyValue) -> T): Map<String, T> {
        val reader = field(key).reader()
        // Every entry goes through the nested reader's field, so all map keys count as read; an
        // empty key is rejected before its value is read.
        return reader.obj.fields.keys.associateWith { k ->
            if (k.isEmpty()) throw PolicyFormatException(reader.path, "map keys must be non-empty")
            read(reader.field(k))
        }
    }

    fun <T> done(value: T): T {
        (obj.fields.keys - seen).firstOrNull()?.let { throw PolicyFormatException(childPath(it), "unknown key") }
        return value
    }

    companion object {
        /** Reader for the document root; paths are dotted from here. */
        fun root(value: JsonValue): PolicyReader = PolicyValue(value, "").reader()

        fun of(obj: JsonObject, path: String): PolicyReader = PolicyReader(obj, path)
    }
}
