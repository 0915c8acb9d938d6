// Stand-in for the app backend (not app code): renders the page images it serves, real PNG or JPEG
// bytes of the size the library announces (javax.imageio), one distinct picture per page.
package stubs.backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import javax.imageio.ImageIO

internal object PageImages {
    /** The router refuses smaller pages; a tiny PNG gets a padding text chunk. */
    private const val MIN_BYTES = 1024
    private val cache = ConcurrentHashMap<String, ByteArray>()

    fun bytes(release: Release, index: Int): ByteArray =
        cache.getOrPut("${release.format}:${release.width}x${release.height}:${release.id}:$index") { render(release, index) }

    private fun render(release: Release, index: Int): ByteArray {
        val image = BufferedImage(release.width, release.height, BufferedImage.TYPE_INT_RGB)
        val random = Random(release.id * 100_003L + index)
        val g = image.createGraphics()
        var y = 0
        while (y < release.height) {
            val band = 8 + random.nextInt(40)
            g.color = Color(random.nextInt(0x1000000))
            g.fillRect(0, y, release.width, band)
            y += band
        }
        g.dispose()
        val png = release.format == "png"
        val out = ByteArrayOutputStream()
        check(ImageIO.write(image, if (png) "png" else "jpg", out)) { "no ImageIO writer for ${release.format}" }
        return if (png) padPng(out.toByteArray()) else out.toByteArray()
    }

    // Inserts a tEXt chunk right after IHDR (signature 8 + IHDR 25 bytes), which keeps the header sniffable.
    private fun padPng(png: ByteArray): ByteArray {
        if (png.size >= MIN_BYTES) return png
        val type = "tEXt".toByteArray(Charsets.ISO_8859_1)
        val data = "Comment\u0000".toByteArray(Charsets.ISO_8859_1) + ByteArray(MIN_BYTES - png.size) { ' '.code.toByte() }
        val crc = CRC32().apply { update(type); update(data) }.value.toInt()
        val chunk = ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type).put(data).putInt(crc).array()
        return png.copyOfRange(0, 33) + chunk + png.copyOfRange(33, png.size)
    }
}
