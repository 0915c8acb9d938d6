package local.mornimane.manhwavault.offline.contracts

/**
 * Hosts miembros de un grupo y su tope.
 */
data class FamilyGroupPolicy(val members: List<String>, val cap: Int)
