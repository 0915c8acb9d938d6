package local.mornimane.manhwavault.offline.contracts

/** When the UI asks before downloading over a metered network. */
enum class MeteredPrompt(override val wire: String) : WireEnum {
    NEVER("never"),
    ABOVE_BYTES("above-bytes"),
    ALWAYS("always"),
}
