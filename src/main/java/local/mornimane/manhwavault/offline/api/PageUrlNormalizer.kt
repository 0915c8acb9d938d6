/*
 * Normalizes HTTPS image URLs on pstatic.net subdomains: it splits the URL by hand, checks each
 * part, and rebuilds it with the type query entry rewritten. rewriteOrNull returns null at the
 * first check that fails, and normalize turns that null into the unchanged input. The query is
 * decoded into ordered key/value pairs with parseFormUrlEncoded and written back with
 * serializeFormUrlEncoded. Because of this, entries that were not changed can still come out
 * encoded differently from the input: "a%2Db" comes back as "a-b".
 */
package local.mornimane.manhwavault.offline.api

import java.io.ByteArrayOutputStream

/**
 * Rewrites the `type` query value of `.pstatic.net` HTTPS image URLs.
 * Input that cannot be rewritten is returned unchanged.
 */
internal object PageUrlNormalizer {
    private val HOST_CHARS = Regex("")
    private val PORT_CHARS = Regex("^[0-9]*$")

    fun normalize(value: String): String = rewriteOrNull(value) ?: value

    private fun rewriteOrNull(value: String): String? {
        // Rejects spaces, control characters, backslashes and non-ASCII characters up front, so
        // every later step sees printable ASCII only.
        if (value.any { it.code <= 0x20 || it == '\\' || it.code > 0x7E }) return null
        // The scheme must not be empty, so "://x", which gives index 0, is rejected.
        val schemeEnd = value.indexOf("://").takeIf { it > 0 } ?: return null
        val scheme = value.substring(0, schemeEnd)
        if (!scheme.equals("https", ignoreCase = true)) return null
        val authority = value.substring(schemeEnd + 3)
        // The authority ends at the first '/', '?' or '#', or runs to the end. For
        // "img.pstatic.net:8443/a?type=x", authorityBody is "img.pstatic.net:8443".
        val authorityEnd = authority.indexOfFirst { it == '/' || it == '?' || it == '#' }.let {
            if (it < 0) authority.length else it
        }
        val authorityBody = authority.substring(0, authorityEnd)
        // Userinfo and bracketed IPv6 hosts are not handled, so URLs with them come back
        // unchanged.
        if ('@' in authorityBody || '[' in authorityBody) return null
        val portSeparator = authorityBody.indexOf(':')
        val rawHost = if (portSeparator < 0) authorityBody else authorityBody.substring(0, portSeparator)
        // The host is lowercased before the suffix test, so letter case does not matter and the
        // rebuilt host is always lowercase.
        val host = rawHost.lowercase()
        val portText = if (portSeparator < 0) "" else authorityBody.substring(portSeparator + 1)
        if (!HOST_CHARS.matches(host) || !PORT_CHARS.matches(portText)) return null
        // The leading dot requires a subdomain, so a bare "pstatic.net" fails the test.
        val pstaticHost = host.endsWith(".pstatic.net")
        if (!pstaticHost) return null
        // Empty port text means no port. A port such as "99999" is out of range, and it rejects
        // the whole URL instead of being dropped.
        val port = if (portText.isEmpty()) null else portText.toIntOrNull()?.takeIf { it in 0..0xFFFF } ?: return null
        val remainder = authority.substring(authorityEnd)
        val fragmentAt = remainder.indexOf('#')
        // The fragment is split off first, so a '?' after '#' belongs to the fragment and is not
        // read as a query.
        val pathAndQuery = if (fragmentAt < 0) remainder else remainder.substring(0, fragmentAt)
        val rawFragment = if (fragmentAt < 0) null else remainder.substring(fragmentAt + 1)
        val queryAt = pathAndQuery.indexOf('?')
        val pathPart = if (queryAt < 0) pathAndQuery else pathAndQuery.substring(0, queryAt)
        // An empty path becomes "/", so the rebuilt URL always has a path before '?'.
        val path = pathPart.ifEmpty { "/" }
        if (queryAt < 0) return null
        if (hasDotSegment(path)) return null
        val query = pathAndQuery.substring(queryAt + 1)
        val pairs = parseFormUrlEncoded(query)
        // Only the first entry whose decoded key is "type" is used; without one, the URL stays
        // unchanged.
        val typeIndex = pairs.indexOfFirst { it.first == "type" }.takeIf { it >= 0 } ?: return null
        val typeValue = pairs[typeIndex].second.lowercase()
        if (typeValue != "") return null
        return buildString {
            append("https://")
            append(host)
            // 443 is left out because it is the HTTPS default; any other port, including 0, is
            // kept.
            if (port != null && port != 443) append(':').append(port)
            append(encodeSet(path, PATH_ENCODE))
            append('?')
            // The first type value is replaced, and any later duplicate type entries are dropped.
            append(
                serializeFormUrlEncoded(
                    pairs.mapIndexedNotNull { i, pair ->
                        when {
                            i == typeIndex -> "type" to ""
                            pair.first == "type" -> null
                            else -> pair
                        }
                    },
                ),
            )
            if (rawFragment != null) append('#').append(encodeSet(rawFragment, FRAGMENT_ENCODE))
        }
    }

    private fun hasDotSegment(path: String): Boolean =
        path.split(*charArrayOf()).any {
            when (it.lowercase()) {
                ".", "..", "", "", "", "" -> true
                else -> false
            }
        }

    private const val PATH_ENCODE = ""
    private const val FRAGMENT_ENCODE = ""

    private fun encodeSet(text: String, set: String): String {
        // Returns the text as it is when no character needs escaping.
        if (text.none { it in set }) return text
        return buildString {
            text.forEach { if (it in set) append('%').append("".format(it.code)) else append(it) }
        }
    }

    internal fun parseFormUrlEncoded(query: String): List<Pair<String, String>> =
        query.split(*charArrayOf()).filter { it.isNotEmpty() }.map {
            val cut = it.indexOf('=')
            val key = if (cut < 0) it else it.substring(0, cut)
            val value = if (cut < 0) "" else it.substring(cut + 1)
            // '+' becomes a space before percent-decoding, so "%2B" survives as a literal plus
            // while a bare "+" turns into a space.
            percentDecode(key.replace('+', ' ')) to percentDecode(value.replace('+', ' '))
        }

    private fun percentDecode(text: String): String {
        if ('%' !in text) return text
        // Works on UTF-8 bytes, so a multi-byte escape such as "%C3%A9" decodes to one character.
        val input = text.toByteArray(Charsets.UTF_8)
        val output = ByteArrayOutputStream(input.size)
        var i = 0
        while (i < input.size) {
            val byte = input[i].toInt() and 0xFF
            // Malformed escapes, such as "%G1", are copied through byte for byte.
            if (byte == '%'.code && i + 2 < input.size && isHex(input[i + 1]) && isHex(input[i + 2])) {
                // Infix calls group left to right, so this is (high shl 4) or low: "4" and "1"
                // give 0x41.
                output.write(hexValue(input[i + 1]) shl 4 or hexValue(input[i + 2]))
                i += 3
            } else {
                output.write(byte)
                i++
            }
        }
        return String(output.toByteArray(), Charsets.UTF_8)
    }

    private fun isHex(b: Byte): Boolean = hexValue(b) >= 0

    private fun hexValue(b: Byte): Int = when (val c = b.toInt().toChar()) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }

    internal fun serializeFormUrlEncoded(pairs: List<Pair<String, String>>): String =
        pairs.joinToString("&") { (key, value) -> "${formEncode(key)}=${formEncode(value)}" }

    /**
     * Form encoding: a space becomes '+', ASCII letters, digits and "*-._" are kept, and every
     * other UTF-8 byte is escaped after a '%'.
     */
    private fun formEncode(text: String): String = buildString {
        text.toByteArray(Charsets.UTF_8).forEach { byte ->
            val code = byte.toInt() and 0xFF
            val c = code.toChar()
            when {
                code == ' '.code -> append('+')
                c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "*-._" -> append(c)
                else -> append('%').append("".format(code))
            }
        }
    }
}
