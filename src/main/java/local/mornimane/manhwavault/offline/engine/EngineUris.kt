package local.mornimane.manhwavault.offline.engine

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * Converts between file:// URIs and java.io.File plus strict-inside path
 * semantics. Pure JVM (no android.net.Uri).
 */
object EngineUris {

    /** Absolute platform path -> file:// URI (forward slashes, percent-encoded). */
    fun toUri(file: File): String {
        val path = file.absolutePath.replace('\\', '/')
        val forUri = if (path.startsWith("/")) path else "/$path"
        return buildString {
            append("file://")
            for (b in forUri.toByteArray(Charsets.UTF_8)) {
                // Bytes are signed, so masking yields 0..255; UTF-8 byte 0xC3 becomes %C3, not a
                // negative value.
                val c = b.toInt() and 0xff
                val ch = c.toChar()
                // isLetterOrDigit alone accepts non-ASCII letters, so the ASCII check keeps every
                // multi-byte character escaped.
                val unreserved = ch.isLetterOrDigit() && ch.code < 0x80 ||
                    ch in "-._~/:"
                if (unreserved) append(ch) else append("%%%02X".format(c))
            }
        }
    }

    /** file:// URI or absolute path -> File, or null if unusable. */
    fun toFile(uriOrPath: String): File? {
        val raw = when {
            uriOrPath.startsWith("file://") -> decode(uriOrPath.substring("file://".length))
                ?: return null
            // The single-slash form "file:/x" keeps its leading slash.
            uriOrPath.startsWith("file:/") -> decode(uriOrPath.substring("file:".length))
                ?: return null
            else -> uriOrPath
        }
        var p = raw
        // drop the leading `/` of a `/C:/` style Windows path
        if (Regex("^/[A-Za-z]:/").containsMatchIn(p)) p = p.substring(1)
        val f = File(p)
        return if (f.isAbsolute) f else null
    }

    /**
     * Strict containment with symlink/`..` dodging defense: the canonical
     * child must start with canonical-parent + separator (case sensitive).
     * Equality is NOT inside.
     */
    fun isStrictlyInside(child: File, parent: File): Boolean {
        val c = canonical(child) ?: return false
        val pBase = canonical(parent) ?: return false
        // The separator stops "/a/bc" matching parent "/a/b"; the parent itself also fails.
        val prefix = pBase + File.separator
        return c.startsWith(prefix)
    }

    fun canonical(file: File): String? = try {
        file.canonicalPath
    } catch (e: IOException) {
        null
    }

    private fun decode(encoded: String): String? {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < encoded.length) {
            val c = encoded[i]
            if (c == '%') {
                // An escape needs two characters after '%'; a truncated one makes the whole URI
                // unusable.
                if (i + 2 >= encoded.length) return null
                val v = encoded.substring(i + 1, i + 3).toIntOrNull(16) ?: return null
                out.write(v)
                i += 3
            } else {
                out.write(c.toString().toByteArray(Charsets.UTF_8))
                i += 1
            }
        }
        return out.toString("UTF-8")
    }
}
