package local.mornimane.manhwavault.offline.contracts

/**
 * Member hosts of a group and their cap.
 */
data class FamilyGroupPolicy(val members: List<String>, val cap: Int)
