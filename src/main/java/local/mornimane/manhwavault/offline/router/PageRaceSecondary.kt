/*
 * Same as the primary transfer except that it passes true as transfer's boolean argument.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.PageJob

internal suspend fun PageFetcher.transferSecondary(
    job: PageJob,
    keys: HostFamilyKeys,
    p: PageFetcher.Progress,
): PageFetcher.TransferResult = transfer(job, keys, true, p)
