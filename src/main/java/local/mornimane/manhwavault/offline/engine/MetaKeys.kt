/*
 * Collects the fixed string keys for engine metadata entries in one place, so code reading and
 * writing an entry uses the same spelling.
 */
package local.mornimane.manhwavault.offline.engine

object MetaKeys {
    const val ACTIVE_OWNER = "active_owner"
    const val PAUSED_ALL = "paused_all"
    const val RUN_HEARTBEAT_AT = "run_heartbeat_at"
    const val LAST_USER_INTENT_AT = "last_user_intent_at"
    const val SOURCE_MODE = "source_mode"
    const val LAST_COMMIT_SEQ = "last_commit_seq"
    const val LAST_RUN_STARTED_AT = "last_run_started_at"
    const val LAST_OUTCOME = "last_outcome"
}
