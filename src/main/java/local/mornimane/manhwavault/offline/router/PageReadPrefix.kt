package local.mornimane.manhwavault.offline.router

import kotlin.jvm.internal.Ref
import kotlin.math.min

/** Reads from [response] until [prefix] is full or the body ends; [seen] counts the bytes stored. */
internal suspend fun readPrefix(
    seen: Ref.IntRef,
    prefix: ByteArray,
    response: TransportResponse,
) {
    val buf = ByteArray(2048)
    // A read of zero or less stops early, leaving seen below prefix.size.
    while (seen.element < prefix.size) {
        val n = response.read(buf)
        if (n <= 0) break
        // With prefix 16 and seen 10, a 2048-byte read stores 6.
        val take = min(n, prefix.size - seen.element)
        System.arraycopy(buf, 0, prefix, seen.element, take)
        seen.element += take
    }
}
