package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.FamiliesPolicy
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Host → family mapping.
 *
 * - **Per-node**: a `per_node_suffixes` host is its own calibration node and also rolls up into
 *   its registrable-domain family.
 * - **Family**: the registrable domain, or the explicit `aliases` entry that merges sibling
 *   domains of one stack.
 * - **Source**: a source binds to the placeholder [familyForSource] unless a source family is
 *   known.
 */
class HostFamilies(private val policy: OfflinePolicy) {

    private val families: FamiliesPolicy
        get() = policy.families

    /**
     * Canonical keys for a concrete URL: the host, its aliased family, the per-node key (if any)
     * and the family's group.
     */
    fun keysOf(url: String): HostFamilyKeys {
        val host = hostOfUrl(url)
            ?: return HostFamilyKeys(host = "", family = UNKNOWN_HOST_FAMILY, node = null, group = null)
        val registrable = registrableDomain(host)
        val family = families.aliases[registrable] ?: registrable
        return HostFamilyKeys(host, family, node = host.takeIf(::isPerNodeHost), group = groupOf(family))
    }

    /** The family key of a concrete URL — `keysOf(url).family`. */
    fun familyOf(url: String): String = keysOf(url).family

    /** Registrable domain of [host]: the last two labels — three under a multi-label suffix. */
    fun registrableDomain(host: String): String {
        // IP literals (and bracket-less IPv6) have no domain to cut: the host IS its family.
        if (IPV4_HOST.matches(host) || host.contains(':')) return host
        val labels = host.split('.')
        if (labels.size <= 2) return host
        val twoLabel = labels.takeLast(2).joinToString(".")
        return if (twoLabel in families.multiLabelSuffixes) labels.takeLast(3).joinToString(".") else twoLabel
    }

    /** Family of a concrete [host]. */
    fun familyOfHost(host: String): String {
        val registrable = registrableDomain(host)
        // An alias folds the registrable domain into the family it belongs to.
        return families.aliases[registrable] ?: registrable
    }

    /** Aliased family → its shared-cap group, if the family belongs to one. */
    fun groupOf(family: String): String? = families.groups.entries.firstOrNull { family in it.value.members }?.key

    /** The cap of a group, or unlimited when the group is not configured. */
    fun groupCap(group: String): Int = families.groups[group]?.cap ?: Int.MAX_VALUE

    /** Ceiling of a learned family, else the default ceiling. */
    fun ceilingOf(family: String): Int = families.ceilings[family] ?: families.defaultCeiling

    /** Start cap of a learned family, else min(default start, default ceiling). */
    fun startCapOf(family: String): Int =
        families.ceilings[family] ?: minOf(families.defaultStart, families.defaultCeiling)

    /** The per-host cap for a fetch lane to [keys]'s host: a shared per-node cap on
     * per-node keys, the global exact-host cap otherwise. */
    fun hostLimit(keys: HostFamilyKeys): Int =
        if (keys.node != null) minOf(policy.transfer.perExactHostMax, families.perNodeCap)
        else policy.transfer.perExactHostMax

    /** Whether [family] belongs to the MangaDex group. */
    fun isMangadexFamily(family: String): Boolean = groupOf(family) == MANGADEX_GROUP

    /** Whether [source] is the MangaDex source, or [family] belongs to the MangaDex group. */
    fun isMangadexSource(source: String, family: String?): Boolean =
        source == MANGADEX_SOURCE || (family != null && isMangadexFamily(family))

    /** A per-node host equals a per-node suffix or is a subdomain of one. */
    private fun isPerNodeHost(host: String): Boolean =
        families.perNodeSuffixes.any { host == it || host.endsWith(".$it") }

    companion object {
        const val SOURCE_FAMILY_PREFIX = "source:"

        /** The MangaDex family group. */
        const val MANGADEX_GROUP = "mangadex"

        /** The MangaDex source id. */
        const val MANGADEX_SOURCE = "mangadex"

        /** Placeholder family (`source:{id}`) for a source without a known family. */
        fun placeholderFamily(source: String): String = "$SOURCE_FAMILY_PREFIX$source"

        /** The family of [source] from [sourceFamilies], else its placeholder family. */
        fun familyForSource(source: String, sourceFamilies: Map<String, String>): String =
            sourceFamilies[source] ?: placeholderFamily(source)

        /** The family for URLs without a parsable host. */
        const val UNKNOWN_HOST_FAMILY = "unknown-host"

        /** The host of a concrete URL, lowercased, or null without an absolute-URL authority. */
        fun hostOfUrl(url: String): String? {
            val authority = URL_AUTHORITY.find(url.trim())?.groupValues?.get(1) ?: return null
            // Userinfo (`user:pass@`) precedes the host and may itself contain ':' — cut at the
            // LAST '@' before the port split.
            val hostPort = authority.substringAfterLast('@')
            val host = if (hostPort.startsWith("[")) {
                // An IPv6 literal keeps its colons: host = the bracketed part.
                hostPort.substring(1, hostPort.indexOf(']').takeIf { it >= 0 } ?: return null)
            } else {
                hostPort.substringBefore(':') // strip the port
            }.lowercase()
            return host.trimEnd('.').ifEmpty { null }
        }

        // An IPv4 literal.
        private val IPV4_HOST = Regex("""\d{1,3}(\.\d{1,3}){3}""")

        // Captures the authority of an absolute URL in group 1.
        private val URL_AUTHORITY = Regex("""^[A-Za-z][A-Za-z0-9+.-]*://([^/?#]*)""")
    }
}
