/*
 * Copies a response body into out chunk by chunk, filling prefix from the first bytes, and stops
 * at end of body or once the running total passes the page byte limit or a known content length.
 */
package local.mornimane.manhwavault.offline.router

import java.io.FileOutputStream

import kotlin.jvm.internal.Ref
import kotlin.math.min

internal suspend fun transferBodyChunks(
    response: TransportResponse,
    buf: ByteArray,
    prefixSeen: Ref.IntRef,
    prefix: ByteArray,
    total: Ref.LongRef,
    fetcher: PageFetcher,
    out: FileOutputStream,
    p: PageFetcher.Progress,
    keys: HostFamilyKeys,
) {
    // A negative read ends the loop; a zero read just reads again.
    var n = response.read(buf)
    while (n >= 0) {
        if (n == 0) { n = response.read(buf); continue }
        // remember the first bytes for a cheap signature sniff
        if (prefixSeen.element < prefix.size) {
            val take = min(n, prefix.size - prefixSeen.element)
            System.arraycopy(buf, 0, prefix, prefixSeen.element, take)
            prefixSeen.element += take
        }
        total.element += n
        // The limit checks come before the write, so a chunk that crosses a limit is counted in
        // total but never written.
        if (total.element > fetcher.policy.transfer.pageMaxBytes) {
            break
        }
        if (p.contentLength != null && total.element > p.contentLength!!) break // overrun
        out.write(buf, 0, n)
        p.bytes = total.element
        p.lastProgressAtMs = fetcher.clock.elapsedMs()
        fetcher.throttle.pace(keys.family, n)
        n = response.read(buf)
    }
}
