/*
 * Reads JSON text into the JsonValue tree, writes a tree back as compact text, and merges one tree
 * into another. parse makes a Parser for a single text; its pos cursor is shared by every reader
 * method, value picks a reader by the first character, and obj and array recurse through value
 * with a depth count. stringify walks the tree with write and writeString into one StringBuilder.
 * Numbers keep their raw text both ways, so a number that is read and then written keeps its exact
 * spelling, such as 1.50 or 1E3.
 */
package local.mornimane.manhwavault.offline.contracts

/**
 * Small strict JSON reader/writer over the [JsonValue] model. Objects keep document order,
 * numbers keep their source text, and every parse error is a [JsonFormatException].
 */
object MiniJson {

    /** Nesting deeper than this is rejected instead of overflowing the stack. */
    private const val MAX_DEPTH = 256

    /**
     * Whitespace may surround the single value, but nothing may follow it. For "1 2" the value
     * ends at 1 and whitespace is skipped to 2, so the error reports position 2. Text that is
     * empty or only whitespace fails in value with an end-of-input error.
     */
    fun parse(text: String): JsonValue {
        val p = Parser(text)
        p.skipWs()
        val value = p.value(0)
        p.skipWs()
        if (p.pos < text.length) throw JsonFormatException("Unexpected trailing data", p.pos)
        return value
    }

    /** Compact output in map iteration order; numbers are written as their raw text. */
    fun stringify(value: JsonValue): String = StringBuilder().also { write(it, value) }.toString()

    /**
     * RFC 7396 merge patch: a non-object patch replaces the target, a null member deletes the
     * key, objects merge recursively keeping the target's key order and appending new keys.
     */
    fun mergePatch(target: JsonValue, patch: JsonValue): JsonValue {
        if (patch !is JsonObject) return patch
        // Copies the target's fields, or starts from an empty map when the target is not an
        // object, so neither input changes. The copy keeps the target's key order and adds new
        // keys at the end. Example: target {"a":1,"b":2} with patch {"b":null,"c":3} gives
        // {"a":1,"c":3}.
        val result = LinkedHashMap((target as? JsonObject)?.fields ?: emptyMap())
        for ((key, p) in patch.fields) {
            // A key the target lacks is merged against JsonNull, so a nested patch object under a
            // new key is added without its null members: {"x":{"y":null,"z":1}} adds {"z":1}.
            if (p == JsonNull) result.remove(key)
            else result[key] = mergePatch(result[key] ?: JsonNull, p)
        }
        return JsonObject(result)
    }

    private fun write(sb: StringBuilder, value: JsonValue) {
        when (value) {
            is JsonObject -> {
                sb.append('{')
                var first = true
                for ((k, v) in value.fields) {
                    if (!first) sb.append(',')
                    first = false
                    writeString(sb, k)
                    sb.append(':')
                    write(sb, v)
                }
                sb.append('}')
            }
            is JsonArray -> {
                sb.append('[')
                value.items.forEachIndexed { i, v ->
                    if (i > 0) sb.append(',')
                    write(sb, v)
                }
                sb.append(']')
            }
            is JsonString -> writeString(sb, value.value)
            is JsonNumber -> sb.append(value.raw)
            is JsonBool -> sb.append(value.value)
            JsonNull -> sb.append("null")
        }
    }

    private fun writeString(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }

    private class Parser(private val s: String) {
        var pos = 0

        fun skipWs() {
            // Skips only these four characters, so a form feed or a non-breaking space reaches
            // value and fails there as an unexpected character.
            while (pos < s.length && (s[pos] == ' ' || s[pos] == '\n' || s[pos] == '\r' || s[pos] == '\t')) pos++
        }

        private fun fail(message: String): Nothing = throw JsonFormatException(message, pos)

        fun value(depth: Int): JsonValue {
            if (pos >= s.length) fail("Unexpected end of input")
            return when (val c = s[pos]) {
                '{' -> obj(depth + 1)
                '[' -> array(depth + 1)
                '"' -> JsonString(string())
                't' -> literal("true", JsonBool(true))
                'f' -> literal("false", JsonBool(false))
                'n' -> literal("null", JsonNull)
                else -> if (c == '-' || c in '0'..'9') number() else fail("Unexpected character '$c'")
            }
        }

        private fun literal(word: String, value: JsonValue): JsonValue {
            // Checks only the word itself and leaves what follows to the caller. So "nullx" fails
            // as trailing data at the top level and as a missing separator inside an array.
            if (!s.startsWith(word, pos)) fail("Invalid literal")
            pos += word.length
            return value
        }

        private fun obj(depth: Int): JsonValue {
            // The depth check runs before the bracket is consumed, so the error position is that
            // of the first bracket past the limit, for example the 257th '[' of 257 nested arrays.
            if (depth > MAX_DEPTH) fail("Nesting too deep")
            pos++
            val fields = LinkedHashMap<String, JsonValue>()
            skipWs()
            // An empty object is handled before the loop. After a comma the loop demands a key, so
            // "{,}" and a trailing comma as in {"a":1,} both fail with the string-key error.
            if (pos < s.length && s[pos] == '}') { pos++; return JsonObject(fields) }
            while (true) {
                skipWs()
                if (pos >= s.length || s[pos] != '"') fail("Expected a string key")
                val key = string()
                skipWs()
                if (pos >= s.length || s[pos] != ':') fail("Expected ':'")
                pos++
                skipWs()
                // A repeated key replaces the earlier value but keeps the place of its first
                // occurrence, because LinkedHashMap reassignment keeps insertion order.
                fields[key] = value(depth)
                skipWs()
                if (pos >= s.length) fail("Unterminated object")
                when (s[pos++]) {
                    ',' -> continue
                    '}' -> return JsonObject(fields)
                    else -> { pos--; fail("Expected ',' or '}'") }
                }
            }
        }

        private fun array(depth: Int): JsonValue {
            if (depth > MAX_DEPTH) fail("Nesting too deep")
            pos++
            val items = ArrayList<JsonValue>()
            skipWs()
            if (pos < s.length && s[pos] == ']') { pos++; return JsonArray(items) }
            while (true) {
                skipWs()
                items += value(depth)
                skipWs()
                if (pos >= s.length) fail("Unterminated array")
                when (s[pos++]) {
                    ',' -> continue
                    ']' -> return JsonArray(items)
                    else -> { pos--; fail("Expected ',' or ']'") }
                }
            }
        }

        private fun string(): String {
            pos++ // opening quote
            val sb = StringBuilder()
            while (true) {
                if (pos >= s.length) fail("Unterminated string")
                val c = s[pos++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (pos >= s.length) fail("Unterminated escape")
                        when (s[pos++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            // A surrogate pair arrives as two \u escapes, each appended as one char.
                            'u' -> sb.append(hex4())
                            else -> { pos--; fail("Invalid escape") }
                        }
                    }
                    c < ' ' -> { pos--; fail("Control character in string") }
                    else -> sb.append(c)
                }
            }
        }

        private fun hex4(): Char {
            // Needs four hex digits in either case and builds the value in base 16, so 00e9 gives
            // 14*16+9 = 233.
            if (pos + 4 > s.length) fail("Invalid \\u escape")
            var code = 0
            repeat(4) {
                val d = Character.digit(s[pos], 16)
                if (d < 0) fail("Invalid \\u escape")
                code = code * 16 + d
                pos++
            }
            return code.toChar()
        }

        /**
         * A number is an optional minus, then either a lone 0 or a run starting 1-9, then an
         * optional fraction and an optional signed exponent, each needing at least one digit.
         * Reading stops after a leading 0, so in "01" the 1 fails in the caller, while "-", "1."
         * and "1e" fail here.
         */
        private fun number(): JsonValue {
            val start = pos
            if (s[pos] == '-') pos++
            if (pos < s.length && s[pos] == '0') pos++
            else if (pos < s.length && s[pos] in '1'..'9') digits()
            else fail("Invalid number")
            if (pos < s.length && s[pos] == '.') {
                pos++
                if (pos >= s.length || s[pos] !in '0'..'9') fail("Invalid number")
                digits()
            }
            if (pos < s.length && (s[pos] == 'e' || s[pos] == 'E')) {
                pos++
                if (pos < s.length && (s[pos] == '+' || s[pos] == '-')) pos++
                if (pos >= s.length || s[pos] !in '0'..'9') fail("Invalid number")
                digits()
            }
            return JsonNumber(s.substring(start, pos))
        }

        private fun digits() {
            while (pos < s.length && s[pos] in '0'..'9') pos++
        }
    }
}
