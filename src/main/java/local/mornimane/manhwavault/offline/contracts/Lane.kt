/*
 * Lists the five kernel lanes; READ is the only lane no JobClass maps to.
 */
package local.mornimane.manhwavault.offline.contracts

enum class Lane(override val wire: String) : WireEnum {
    READ("read"), REPAIR("repair"), MANUAL("manual"), SAMPLE("sample"), AUTO("auto")
}
