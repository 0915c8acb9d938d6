/*
 * Parses the real asset text together with an overrides string. A valid override patches a single
 * field and leaves the rest at the defaults. Each invalid override must raise
 * PolicyFormatException whose message begins with the dotted path and the reason.
 */
package local.mornimane.manhwavault.offline.contracts

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class OfflinePolicyLoaderTest {

    /**
     * Read from src/main/assets under the basedir system property, the directory the app's bundled
     * assets come from.
     */
    private val asset = File(System.getProperty("basedir"), "src/main/assets/${OfflinePolicyLoader.ASSET_NAME}").readText()

    @Test
    fun overridePatchesTheAsset() {
        val policy = OfflinePolicyLoader.parse(asset, """{"transfer":{"readerLane":{"permits":7}}}""")
        assertEquals(OfflinePolicy().transfer.readerLane.copy(permits = 7), policy.transfer.readerLane)
    }

    @Test
    fun rejectionsNameTheDottedPath() {
        val cases = mapOf(
            """{"transfer":{"globalCap":{"bogus":1}}}""" to "transfer.globalCap.bogus: unknown key",
            """{"schema":2}""" to "schema: expected 1, got 2",
            """{"hosts":{"backoffMs":5000}}""" to "hosts.backoffMs: must be >= 10000, got 5000",
            """{"engine":{"diagnosticUploadAtRetries":[1,0]}}""" to "engine.diagnosticUploadAtRetries[1]: must be >= 1, got 0",
            """{"circuit":{"windowSize":2.5}}""" to "circuit.windowSize: expected an integer",
            """{"selection":{"defaultMode":"slowest"}}""" to "selection.defaultMode: unknown value",
            """{"client":{"drainBatchLimit":null}}""" to "client.drainBatchLimit: missing key",
            """{"reader":""" to "(root): Invalid overrides JSON",
            """ """ to "(root): Invalid overrides JSON",
            """[1]""" to "(root): overrides must be an object",
        )
        // Array elements appear as [index] in the path, and unparsable, blank or non-object
        // overrides are reported at (root). An explicit null counts as a missing key, and
        // startsWith lets the message go on past the expected prefix.
        for ((overrides, expected) in cases) {
            try {
                OfflinePolicyLoader.parse(asset, overrides)
                fail("accepted $overrides")
            } catch (e: PolicyFormatException) {
                assertTrue("$overrides gave ${e.message}", e.message!!.startsWith(expected))
            }
        }
    }
}
