package local.mornimane.manhwavault.offline.contracts

/**
 * Hosts→policies, groups and download ceilings.
 *
 * - [perNodeSuffixes]: host suffixes with per-node headroom, bounded by [perNodeCap].
 * - [aliases]: computed host → key under which the ceilings are looked up.
 * - [groups]: host families with their own cap.
 * - [ceilings]: explicit ceiling per host or per alias.
 * - [defaultStart]/[defaultCeiling]: headroom of unlisted hosts.
 * - [multiLabelSuffixes]: two-label suffixes for computing the registrable domain.
 */
data class FamiliesPolicy(
    val perNodeSuffixes: List<String> = listOf("mangadex.network"),
    val perNodeCap: Int = 4,
    val aliases: Map<String, String> = mapOf(
        "mangahere.org" to "mangahere-cdn",
        "mangahere.com" to "mangahere-cdn",
    ),
    val groups: Map<String, FamilyGroupPolicy> = mapOf(
        "mangadex" to FamilyGroupPolicy(
            listOf("mangadex.network", "mangadex.org"),
            8,
        ),
    ),
    val ceilings: Map<String, Int> = mapOf(
        "mangadex.network" to 4, // same as perNodeCap
        "mangadex.org" to 4,
        "pstatic.net" to 6,
        "roliascan.org" to 2,
        "mgread.io" to 3,
        "mangahere-cdn" to 3,
        "mangaoi.net" to 2,
        "lowee.us" to 3,
        "planeptune.us" to 3,
        "lastation.us" to 3,
        "compsci88.com" to 3,
    ),
    val defaultStart: Int = 2,
    val defaultCeiling: Int = 3,
    val multiLabelSuffixes: List<String> = listOf("co.uk", "co.jp", "com.br", "com.au"),
)
