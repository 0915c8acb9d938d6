/*
 * String constants for feature names, comparable against the set that ApiGateway.features()
 * returns.
 */
package local.mornimane.manhwavault.offline.contracts

object ApiFeatures {
    const val ENGINE_TOKEN_V1 = "engine-token-v1"
    const val ALTERNATIVES = "alternatives"
    const val STEERING_V1 = "steering-v1"
    const val VARIANTS_V1 = "variants-v1"
}
