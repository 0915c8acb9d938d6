package local.mornimane.manhwavault.offline.router

/**
 * Canonical host-family keys of one URL.
 *
 * @property host      Lowercased host of the URL, empty when none could be parsed.
 * @property family    Aliased registrable domain, or the unknown-host family.
 * @property node      [host] when it is a per-node host, else null.
 * @property group     Shared-cap group the family belongs to, else null.
 */
data class HostFamilyKeys(
    val host: String,
    val family: String,
    val node: String?,
    val group: String?,
)
