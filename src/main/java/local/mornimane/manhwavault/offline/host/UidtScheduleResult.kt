/*
 * Result of UidtPort.schedule, telling a scheduled job apart from a rejection and from no support.
 */
package local.mornimane.manhwavault.offline.host

enum class UidtScheduleResult { SCHEDULED, REJECTED, UNSUPPORTED }
