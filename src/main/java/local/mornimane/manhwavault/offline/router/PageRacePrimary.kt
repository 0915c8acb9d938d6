/*
 * Starts a page transfer by calling transfer with false as its boolean argument, passing keys and
 * progress through.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.PageJob

internal suspend fun PageFetcher.transferPrimary(
    job: PageJob,
    keys: HostFamilyKeys,
    p: PageFetcher.Progress,
): PageFetcher.TransferResult = transfer(job, keys, false, p)
