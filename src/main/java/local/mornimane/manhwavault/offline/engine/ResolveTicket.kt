/*
 * Bundles a resolve's purpose with its chosen source and lane as one value.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.SourceChoice

data class ResolveTicket(val purpose: ResolvePurpose, val choice: SourceChoice, val lane: Lane)
