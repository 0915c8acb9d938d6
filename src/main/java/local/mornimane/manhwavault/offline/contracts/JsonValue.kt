package local.mornimane.manhwavault.offline.contracts

/**
 * A parsed JSON value — pure Kotlin model, no Android dependency.
 *
 * Numbers carry their source text.
 */
sealed interface JsonValue
