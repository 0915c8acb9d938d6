/*
 * Expo record that receives apiBase, anonKey and appVersion from JavaScript; any omitted field
 * stays an empty string.
 */
package local.mornimane.manhwavault.offline.api

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class EngineAuthConfigRecord : Record {
    @Field val apiBase: String = ""
    @Field val anonKey: String = ""
    @Field val appVersion: String = ""
}
