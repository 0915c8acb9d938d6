/*
 * Reads the width, height and format of an image from its first bytes without decoding pixels.
 * sniff tries each format parser in a fixed order, and the first non-null result wins. Every
 * parser reads through the bounds-checked Bytes view, which returns null instead of throwing when
 * a field lies past the readable length. Each parser sends its dimensions through valid, which
 * rejects zero or oversized sizes.
 */
package local.mornimane.manhwavault.offline.router

import kotlin.math.min

/** Reads image dimensions from the leading bytes of PNG, GIF, JPEG, WebP and AVIF/HEIC data. */
object ImageHeaderSniffer {
    /**
     * Upper bound for both width and height. It fits in an Int, so the toInt in valid cannot
     * overflow.
     */
    private const val MAX_DIMENSION = 1_000_000L
    private val AVIF_BRANDS = setOf("avif", "avis")
    private val HEIC_BRANDS = setOf("heic", "heix", "hevc", "hevx", "mif1", "msf1")
    private val JPEG_START_OF_FRAME =
        setOf(0xC0, 0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF)

    /**
     * A length larger than the array is clamped to the array size. The parsers see only the first
     * length bytes.
     */
    fun sniff(bytes: ByteArray, length: Int = bytes.size): ImageHeader? {
        val b = Bytes(bytes, min(length, bytes.size))
        return parsePng(b)
            ?: parseGif(b)
            ?: parseJpeg(b)
            ?: parseWebp(b)
            ?: parseIsoBmff(b)
    }

    /**
     * Both sides must lie in 1..MAX_DIMENSION. For example, a width of 0 or of 1_000_001 yields
     * null.
     */
    private fun valid(width: Long, height: Long, format: ImageFormat): ImageHeader? =
        if (width in 1..MAX_DIMENSION && height in 1..MAX_DIMENSION) {
            ImageHeader(width.toInt(), height.toInt(), format)
        } else null

    private fun parsePng(b: Bytes): ImageHeader? {
        if (b.size < 24 || b[0] != 0x89 || !b.ascii(1, "PNG\r\n\u001A\n")) return null
        // The first chunk must be IHDR with a 13-byte body. Its big-endian width and height sit at
        // offsets 16 and 20.
        val chunkLength = b.u32be(8) ?: return null
        if (chunkLength != 13L || !b.ascii(12, "IHDR")) return null
        return valid(b.u32be(16) ?: return null, b.u32be(20) ?: return null, ImageFormat.PNG)
    }

    private fun parseGif(b: Bytes): ImageHeader? {
        if (b.size < 10 || (!b.ascii(0, "GIF87a") && !b.ascii(0, "GIF89a"))) return null
        // The logical screen width and height are little-endian 16-bit values at offsets 6 and 8.
        return valid(b.u16le(6)?.toLong() ?: return null, b.u16le(8)?.toLong() ?: return null, ImageFormat.GIF)
    }

    private fun parseIsoBmff(b: Bytes): ImageHeader? {
        if (b.size < 28 || !b.ascii(4, "ftyp")) return null
        val ftypSize = b.u32be(0) ?: return null
        // The declared ftyp size must cover at least its 8-byte header plus two 4-byte fields, and
        // it must fit inside the readable bytes.
        if (ftypSize < 16 || ftypSize > b.size) return null
        var format: ImageFormat? = null
        val ftypEnd = ftypSize.toInt()
        var offset = 8
        // Every 4-byte word from offset 8 up to the end of ftyp is tested as a brand. An AVIF
        // brand overrides an earlier HEIC match, so brands "mif1" then "avif" give AVIF.
        while (offset + 4 <= ftypEnd) {
            val brand = b.fourCc(offset)
            if (brand in AVIF_BRANDS) format = ImageFormat.AVIF
            else if (format == null && brand in HEIC_BRANDS) format = ImageFormat.HEIC
            offset += 4
        }
        val resolved = format ?: return null
        // Scan byte by byte after the ftyp box for an ispe property box.
        var position = ftypEnd + 4
        while (position + 16 <= b.size) {
            if (b.ascii(position, "ispe")) {
                val boxSize = b.u32be(position - 4)
                val width = b.u32be(position + 8)
                val height = b.u32be(position + 12)
                if (boxSize != null && boxSize >= 20 && width != null && height != null) {
                    valid(width, height, resolved)?.let { return it }
                }
            }
            position += 1
        }
        return null
    }

    private fun parseJpeg(b: Bytes): ImageHeader? {
        if (b.size < 4 || b[0] != 0xFF || b[1] != 0xD8) return null
        var p = 2
        while (p < b.size) {
            // Runs of 0xFF fill bytes before a marker are skipped.
            while (p < b.size && b[p] == 0xFF) p++
            if (p >= b.size) return null
            val marker = b[p++]
            if (marker == 0xD9 || marker == 0xDA) return null
            // These markers carry no length field, so scanning resumes at the next byte.
            if (marker == 0x01 || marker in 0xD0..0xD7) continue
            // p now points at the segment length, which counts its own two bytes but not the
            // marker.
            val segmentLength = b.u16be(p) ?: return null
            if (segmentLength < 2) return null
            if (marker in JPEG_START_OF_FRAME) {
                if (segmentLength < 8 || p + segmentLength > b.size) return null
                // Within a start-of-frame segment, height is at p + 3 and width at p + 5.
                return valid(
                    b.u16be(p + 5)?.toLong() ?: return null,
                    b.u16be(p + 3)?.toLong() ?: return null,
                    ImageFormat.JPEG,
                )
            }
            p += segmentLength
            if (p <= p - segmentLength || p > b.size) return null
        }
        return null
    }

    /**
     * size is the chunk's declared size and data is the payload offset. Readable bounds are still
     * enforced by the Bytes reads.
     */
    private fun parseWebpChunk(b: Bytes, type: Int, data: Int, size: Long): ImageHeader? {
        when {
            b.ascii(type, "VP8X") -> {
                if (size < 10) return null
                // Canvas sizes are stored minus one as 24-bit little-endian values. A stored 799
                // gives 800.
                return valid((b.u24le(data + 4) ?: return null) + 1L, (b.u24le(data + 7) ?: return null) + 1L, ImageFormat.WEBP)
            }
            b.ascii(type, "VP8L") -> {
                if (size < 5 || data + 5 > b.size || b[data] != 0x2F) return null
                val bits = b.u32le(data + 1) ?: return null
                // Width and height are packed as two 14-bit minus-one fields. Low bits 1023 give a
                // width of 1024.
                val width = (bits and 0x3FFF) + 1
                val height = ((bits ushr 14) and 0x3FFF) + 1
                return valid(width, height, ImageFormat.WEBP)
            }
            b.ascii(type, "VP8 ") && size >= 10 && data + 10 <= b.size &&
                b[data + 3] == 0x9D && b[data + 4] == 0x01 && b[data + 5] == 0x2A ->
                return valid(
                    ((b.u16le(data + 6) ?: return null) and 0x3FFF).toLong(),
                    ((b.u16le(data + 8) ?: return null) and 0x3FFF).toLong(),
                    ImageFormat.WEBP,
                )
        }
        return null
    }

    private fun parseWebp(b: Bytes): ImageHeader? {
        if (b.size < 20 || !b.ascii(0, "RIFF") || !b.ascii(8, "WEBP")) return null
        val riffSize = b.u32le(4) ?: return null
        if (riffSize < 12) return null
        // Chunk walking uses Long so that offset plus a 32-bit size cannot overflow.
        var chunk = 12L
        while (chunk + 8 <= b.size) {
            val type = chunk.toInt()
            val size = b.u32le(type + 4) ?: return null
            parseWebpChunk(b, type, type + 8, size)?.let { return it }
            // Payloads are padded to an even length. A chunk of size 7 advances by 8 + 7 + 1 = 16
            // bytes.
            val next = chunk + 8 + size + (size and 1)
            if (next <= chunk || next > b.size) return null
            chunk = next
        }
        return null
    }

    private class Bytes(val data: ByteArray, val size: Int) {
        /**
         * Returns the byte as an unsigned value in 0..255.
         */
        operator fun get(index: Int): Int = data[index].toInt() and 0xFF

        fun ascii(offset: Int, value: String): Boolean {
            if (offset < 0 || offset + value.length > size) return false
            return value.indices.all { get(offset + it) == value[it].code }
        }

        fun u16be(offset: Int): Int? {
            if (offset < 0 || offset + 2 > size) return null
            return (get(offset) shl 8) or get(offset + 1)
        }

        fun u16le(offset: Int): Int? {
            if (offset < 0 || offset + 2 > size) return null
            return get(offset) or (get(offset + 1) shl 8)
        }

        fun u24le(offset: Int): Int? {
            if (offset < 0 || offset + 3 > size) return null
            return get(offset) or (get(offset + 1) shl 8) or (get(offset + 2) shl 16)
        }

        /**
         * Returns a Long so that values of 2^31 and above stay positive.
         */
        fun u32be(offset: Int): Long? {
            if (offset < 0 || offset + 4 > size) return null
            return (get(offset).toLong() shl 24) or (get(offset + 1).toLong() shl 16) or
                (get(offset + 2).toLong() shl 8) or get(offset + 3).toLong()
        }

        fun u32le(offset: Int): Long? {
            if (offset < 0 || offset + 4 > size) return null
            return get(offset).toLong() or (get(offset + 1).toLong() shl 8) or
                (get(offset + 2).toLong() shl 16) or (get(offset + 3).toLong() shl 24)
        }

        fun fourCc(offset: Int): String? {
            if (offset < 0 || offset + 4 > size) return null
            return String(CharArray(4) { get(offset + it).toChar() })
        }
    }
}
