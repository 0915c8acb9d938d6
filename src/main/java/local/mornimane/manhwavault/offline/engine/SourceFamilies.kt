package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.FamiliesPolicy
import local.mornimane.manhwavault.offline.contracts.FamilyGroupPolicy

/**
 * The engine's view of the families policy: which family a source publishes under, the
 * per-family ceilings, and the FamilyGroup member sets.
 *
 * Sources are learned via [learn]; unknown sources fall back to `source:<name>`.
 */
class SourceFamilies(private val policy: FamiliesPolicy) {

    private val bySource = HashMap<String, String>()

    /** Record a source's family; an empty family is ignored. */
    fun learn(source: String, family: String) {
        // A later non-empty family replaces an earlier one; an empty one keeps the previous
        // mapping.
        if (family.isNotEmpty()) bySource[source] = family
    }

    /** The family a source publishes under, or `source:<name>` if not yet learned. */
    fun familyOf(source: String): String =
        bySource[source] ?: "source:$source"

    /** The members of the group a [family] belongs to; a one-element list if it is ungrouped. */
    fun groupMembers(family: String): List<String> =
        policy.groups.values.firstOrNull { family in it.members }?.members ?: listOf(family)

    /** True when [source] is the mangadex group itself or its family is a member of that group. */
    fun isMangadex(source: String?): Boolean {
        if (source == null) return false
        // The group name itself matches even when the policy has no such group.
        if (source == MANGADEX_GROUP) return true
        // Without a mangadex group in the policy, only the literal group name matches.
        val group: FamilyGroupPolicy = policy.groups[MANGADEX_GROUP] ?: return false
        return familyOf(source) in group.members
    }

    /** The ceiling for a family, or the policy default. */
    fun ceiling(family: String): Int = policy.ceilings[family] ?: policy.defaultCeiling

    companion object {
        const val MANGADEX_GROUP = "mangadex"
    }
}
