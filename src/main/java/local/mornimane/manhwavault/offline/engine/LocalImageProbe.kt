/*
 * Identifies an image's format and pixel size by reading only its header bytes, without decoding
 * pixels. probe tries PNG, GIF, JPEG, WebP and then ISO BMFF (AVIF or HEIC) in turn and returns
 * the first non-null Probe. Every byte read goes through bounds-checked helpers that return false
 * or null instead of throwing when an offset runs past the array. Each parser passes its width and
 * height through valid, which turns missing, zero or oversized values into null.
 */
package local.mornimane.manhwavault.offline.engine

/**
 * Upper limit for each dimension; checking it before toInt means the narrowing in valid cannot
 * overflow.
 */
private const val MAX_DIMENSION = 1_000_000L

/**
 * Minimal image header parsing without external decoders. Values are named consistently as big- or
 * little-endian.
 */
object LocalImageProbe {
    data class Probe(
        val format: String,
        val width: Int,
        val height: Int,
    ) {
        val extension: String
            get() =
                if (format == "jpeg") {
                    "jpg"
                } else {
                    format
                }
    }

    /**
     * The first parser that returns a Probe wins; the result is null when no signature matches or
     * the sizes fail valid.
     */
    fun probe(bytes: ByteArray): Probe? =
        png(bytes) ?: gif(bytes) ?: jpeg(bytes) ?: webp(bytes) ?: isoBmff(bytes)

    private fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xFF

    /**
     * True only when the whole range offset until offset + length lies inside the array; a
     * negative offset is rejected.
     */
    private fun ByteArray.has(
        offset: Int,
        length: Int,
    ): Boolean = offset >= 0 && offset + length <= size

    private fun ByteArray.ascii(
        offset: Int,
        text: String,
    ): Boolean =
        has(offset, text.length) && text.indices.all { index -> u8(offset + index) == text[index].code }

    private fun ByteArray.u16be(offset: Int): Int? =
        if (has(offset, 2)) {
            (u8(offset) shl 8) or u8(offset + 1)
        } else {
            null
        }

    private fun ByteArray.u16le(offset: Int): Int? =
        if (has(offset, 2)) {
            u8(offset) or (u8(offset + 1) shl 8)
        } else {
            null
        }

    private fun ByteArray.u24le(offset: Int): Int? =
        if (has(offset, 3)) {
            u8(offset) or (u8(offset + 1) shl 8) or (u8(offset + 2) shl 16)
        } else {
            null
        }

    /**
     * Returned as Long so that values above Int.MAX_VALUE stay positive; for example, bytes FF FF
     * FF FF give 4294967295.
     */
    private fun ByteArray.u32be(offset: Int): Long? =
        if (has(offset, 4)) {
            ((u8(offset).toLong() shl 24) or
                (u8(offset + 1).toLong() shl 16) or
                (u8(offset + 2).toLong() shl 8) or
                u8(offset + 3).toLong())
        } else {
            null
        }

    private fun ByteArray.u32le(offset: Int): Long? =
        if (has(offset, 4)) {
            (u8(offset).toLong() or
                (u8(offset + 1).toLong() shl 8) or
                (u8(offset + 2).toLong() shl 16) or
                (u8(offset + 3).toLong() shl 24))
        } else {
            null
        }

    /**
     * For example, a width of 0 or a height of 2_000_000 yields null, while 640 by 480 yields a
     * Probe.
     */
    private fun valid(
        width: Long?,
        height: Long?,
        format: String,
    ): Probe? =
        if (width != null && height != null && width > 0 && height > 0 &&
            width <= MAX_DIMENSION && height <= MAX_DIMENSION
        ) {
            Probe(format, width.toInt(), height.toInt())
        } else {
            null
        }

    private fun png(bytes: ByteArray): Probe? {
        // The size check of 24 covers the 8-byte signature, the IHDR length and type, and the
        // big-endian width at 16 and height at 20.
        if (bytes.size < 24 || bytes.u8(0) != 0x89 || !bytes.ascii(1, "PNG\r\n\u001A\n")) {
            return null
        }
        val ihdrLength = bytes.u32be(8)
        // IHDR must be the first chunk and always has a 13-byte payload, so any other length means
        // the data is not a usable PNG.
        if (ihdrLength != 13L || !bytes.ascii(12, "IHDR")) {
            return null
        }
        return valid(bytes.u32be(16), bytes.u32be(20), "png")
    }

    private fun gif(bytes: ByteArray): Probe? {
        if (bytes.size < 10 || !(bytes.ascii(0, "GIF87a") || bytes.ascii(0, "GIF89a"))) {
            return null
        }
        // The logical screen width and height follow the 6-byte signature as little-endian 16-bit
        // values.
        return valid(bytes.u16le(6)?.toLong(), bytes.u16le(8)?.toLong(), "gif")
    }

    /**
     * Start-of-frame markers, whose segments hold the frame's height and width.
     */
    private val JPEG_FRAMES = setOf(0xC0, 0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF)

    private fun jpeg(bytes: ByteArray): Probe? {
        if (bytes.size < 4 || bytes.u8(0) != 0xFF || bytes.u8(1) != 0xD8) {
            return null
        }
        var offset = 2
        while (offset < bytes.size) {
            // Any run of 0xFF fill bytes before a marker code is skipped.
            while (offset < bytes.size && bytes.u8(offset) == 0xFF) {
                offset++
            }
            if (offset >= bytes.size) {
                return null
            }
            val marker = bytes.u8(offset++)
            // If the end of the image or the start of scan data comes before a frame header, no
            // size can be read.
            if (marker == 0xD9 || marker == 0xDA) {
                return null
            }
            // These markers stand alone and have no length field after them.
            if (marker == 0x01 || marker in 0xD0..0xD7) {
                continue
            }
            // The segment length counts its own two bytes, so a value below 2 is malformed.
            val segmentLength = bytes.u16be(offset) ?: return null
            if (segmentLength < 2) {
                return null
            }
            if (marker in JPEG_FRAMES) {
                if (segmentLength < 8 || offset + segmentLength > bytes.size) {
                    return null
                }
                // After the length come a 1-byte precision, a 2-byte height at offset + 3 and a
                // 2-byte width at offset + 5.
                return valid(bytes.u16be(offset + 5)?.toLong(), bytes.u16be(offset + 3)?.toLong(), "jpeg")
            }
            val next = offset + segmentLength
            if (next <= offset || next > bytes.size) {
                return null
            }
            offset = next
        }
        return null
    }

    private fun webp(bytes: ByteArray): Probe? {
        if (bytes.size < 20 || !bytes.ascii(0, "RIFF") || !bytes.ascii(8, "WEBP")) {
            return null
        }
        // Chunks start after the 12-byte RIFF header. Each chunk has a 4-byte id and a 4-byte
        // little-endian payload size.
        val riffSize = bytes.u32le(4) ?: return null
        if (riffSize < 12) {
            return null
        }
        var offset = 12L
        while (offset + 8 <= bytes.size.toLong()) {
            val chunk = offset.toInt()
            val chunkSize = bytes.u32le(chunk + 4) ?: return null
            val probe =
                when {
                    // VP8X stores the canvas width and height, each minus one, as 24-bit values at
                    // payload bytes 4 and 7. For example, bytes FF 00 00 give a size of 256.
                    bytes.ascii(chunk, "VP8X") && chunkSize >= 10 ->
                        valid(
                            bytes.u24le(chunk + 12)?.toLong()?.plus(1),
                            bytes.u24le(chunk + 15)?.toLong()?.plus(1),
                            "webp",
                        )

                    // Because of has(chunk + 8, 5), the four bytes at chunk + 9 exist, so the !!
                    // read below cannot fail. For example, a low 14 bits of 99 give a width of
                    // 100.
                    bytes.ascii(chunk, "VP8L") &&
                        chunkSize >= 5 &&
                        bytes.has(chunk + 8, 5) &&
                        bytes.u8(chunk + 8) == 0x2F ->
                        {
                            // 14-bit width and 14-bit height, each stored minus one
                            val value = bytes.u32le(chunk + 9)!!
                            valid(((value and 0x3FFF) + 1).toLong(), (((value shr 14) and 0x3FFF) + 1).toLong(), "webp")
                        }

                    // A lossy frame has a 3-byte frame tag and then the start code 9D 01 2A,
                    // followed by 16-bit width and height. Their top two bits are scaling bits,
                    // which the 0x3FFF mask removes.
                    bytes.ascii(chunk, "VP8 ") &&
                        chunkSize >= 10 &&
                        bytes.has(chunk + 8, 10) &&
                        bytes.u8(chunk + 11) == 0x9D &&
                        bytes.u8(chunk + 12) == 0x01 &&
                        bytes.u8(chunk + 13) == 0x2A ->
                        valid(
                            bytes.u16le(chunk + 14)?.and(0x3FFF)?.toLong(),
                            bytes.u16le(chunk + 16)?.and(0x3FFF)?.toLong(),
                            "webp",
                        )

                    else -> null
                }
            if (probe != null) {
                return probe
            }
            // Chunks are padded to even lengths
            val next = offset + 8 + chunkSize + (chunkSize and 1L)
            if (next <= offset || next > bytes.size.toLong()) {
                return null
            }
            offset = next
        }
        return null
    }

    private val AVIF_BRANDS = setOf("avif", "avis")

    private val HEIC_BRANDS = setOf("heic", "heix", "hevc", "hevx", "mif1", "msf1")

    private fun isoBmff(bytes: ByteArray): Probe? {
        // The box size is at 0 and the type at 4. The brand loop reads every 4-byte word from
        // offset 8 up to the end of the ftyp box.
        if (bytes.size < 28 || !bytes.ascii(4, "ftyp")) {
            return null
        }
        val ftypSize = bytes.u32be(0) ?: return null
        if (ftypSize < 16 || ftypSize > bytes.size) {
            return null
        }
        var format: String? = null
        var brandOffset = 8
        while (brandOffset + 4 <= ftypSize) {
            val brand = String(CharArray(4) { index -> bytes.u8(brandOffset + index).toChar() })
            when {
                // An AVIF brand overrides HEIC wherever it appears. For example, mif1 followed by
                // avif gives "avif".
                brand in AVIF_BRANDS -> format = "avif"
                format == null && brand in HEIC_BRANDS -> format = "heic"
            }
            brandOffset += 4
        }
        val detected = format ?: return null

        // Look for the "ispe" box (image size) after the ftyp block
        var offset = (ftypSize + 4).toInt()
        while (offset + 16 <= bytes.size) {
            if (bytes.ascii(offset, "ispe") && (bytes.u32be(offset - 4) ?: 0L) >= 20) {
                bytes.u32be(offset + 8)?.let { width ->
                    bytes.u32be(offset + 12)?.let { height ->
                        valid(width, height, detected)?.let { return it }
                    }
                }
            }
            offset++
        }
        return null
    }
}
