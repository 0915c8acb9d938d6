/*
 * Lists the two network requirements a job can carry, each with its wire name.
 */
package local.mornimane.manhwavault.offline.contracts

enum class JobNetwork(override val wire: String) : WireEnum {
    ANY("any"), UNMETERED("unmetered")
}
