/*
 * Loads the bundled policy asset through a Robolectric application. It requires no recorded load
 * error and a result equal to a default OfflinePolicy, so the asset and the compiled defaults must
 * change together.
 */
package local.mornimane.manhwavault.offline.contracts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflinePolicyAssetTest {

    @Test
    fun bundledAssetLoadsAsTheCompiledDefaults() {
        val policy = OfflinePolicyLoader.load(RuntimeEnvironment.getApplication())
        assertNull(OfflinePolicyLoader.lastLoadError)
        assertEquals(OfflinePolicy(), policy)
    }
}
