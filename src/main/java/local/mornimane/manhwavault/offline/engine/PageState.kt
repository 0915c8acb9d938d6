/*
 * Page states, each paired with the lowercase string used as its wire value.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.WireEnum

enum class PageState(override val wire: String) : WireEnum {
    PENDING("pending"), STORED("stored"), SKIP("skip")
}
