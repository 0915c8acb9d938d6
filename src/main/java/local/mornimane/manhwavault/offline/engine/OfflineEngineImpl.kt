package local.mornimane.manhwavault.offline.engine

/** 使用者要求停止時的停止原因。 */
internal const val STOPPED_BY_USER = "stopped-by-user"
