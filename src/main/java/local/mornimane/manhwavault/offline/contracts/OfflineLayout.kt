/*
 * Builds the on-disk paths for offline chapter storage and checks the names that become path
 * segments. Owner roots sit under the files directory, series directories sit inside them, and
 * chapter and release directories nest below those. Each download attempt gets a staging directory
 * named by its random attempt id, and a release directory tagged with the first eight hex digits
 * of that id. The engine database directory and the reader cache hang off other base directories
 * that the caller passes in.
 */
package local.mornimane.manhwavault.offline.contracts

import java.io.File
import java.security.SecureRandom

object OfflineLayout {
    const val FILES_ROOT_DIR = "manhwavault-offline"
    const val LEGACY_OWNER = "keeper"
    const val USERS_DIR = "users"
    const val STAGING_DIR = ".staging"
    const val RELEASE_DIR_PREFIX = "r-"
    const val ENGINE_NO_BACKUP_DIR = FILES_ROOT_DIR
    const val ENGINE_DB_FILE = "engine.db"
    const val ROUTER_HEALTH_FILE = "router-health.v1.json"
    const val READER_CACHE_DIR = "page-router"
    const val OWNER_PATTERN = "^[a-z0-9._-]{3,40}$"
    const val ATTEMPT_ID_PATTERN = "^[0-9a-f]{32}$"
    const val COVER_STEM = "cover"
    const val PART_SUFFIX = ".part"
    const val DUP_PART_SUFFIX = ".dup.part"
    const val MANIFEST_FILE = "manifest.json"
    const val AUTH_FILE = "auth.v1.json"

    private val ownerRegex = Regex(OWNER_PATTERN)
    private val attemptIdRegex = Regex(ATTEMPT_ID_PATTERN)
    /**
     * Group 1 is the release id, which has no leading zeros and is never zero. Group 2 is the
     * eight-hex attempt prefix that releaseDirName writes.
     */
    private val releaseDirRegex = Regex("^${RELEASE_DIR_PREFIX}([1-9][0-9]*)-([0-9a-f]{8})$")

    fun isValidOwner(owner: String): Boolean = ownerRegex.matches(owner)

    fun isValidAttemptId(attemptId: String): Boolean = attemptIdRegex.matches(attemptId)

    fun legacyOwnerRoot(filesDir: File): File = File(filesDir, FILES_ROOT_DIR)

    fun userOwnerRoot(filesDir: File, owner: String): File {
        require(isValidOwner(owner)) { "Invalid offline owner." }
        return File(File(legacyOwnerRoot(filesDir), USERS_DIR), owner)
    }

    // The legacy owner keeps its data directly in the files root, other owners live under users/.
    fun ownerRoot(filesDir: File, owner: String): File =
        if (owner == LEGACY_OWNER) legacyOwnerRoot(filesDir) else userOwnerRoot(filesDir, owner)

    fun seriesDir(ownerRoot: File, seriesId: Long): File = File(ownerRoot, seriesId.toString())

    fun stagingDir(seriesDir: File, attemptId: String): File {
        require(isValidAttemptId(attemptId)) { "Invalid attempt id." }
        return File(File(seriesDir, STAGING_DIR), attemptId)
    }

    /**
     * Only releaseChapterId and attemptId are checked, through releaseDirName; chapterId is used
     * as given.
     */
    fun releaseDir(seriesDir: File, chapterId: Long, releaseChapterId: Long, attemptId: String): File =
        File(File(seriesDir, chapterId.toString()), releaseDirName(releaseChapterId, attemptId))

    fun pageFileStem(index: Int): String {
        require(index >= 0) { "Invalid page index." }
        // Pages are one-based and zero-padded to four digits: index 0 gives 0001 and index 41
        // gives 0042. Past index 9998 the stem simply grows to five digits.
        return (index + 1).toString().padStart(4, '0')
    }

    fun releaseDirName(releaseChapterId: Long, attemptId: String): String {
        require(releaseChapterId > 0L) { "Invalid release id." }
        require(isValidAttemptId(attemptId)) { "Invalid attempt id." }
        // Only the first 8 of the 32 hex digits are kept, so release 7 with an attempt id starting
        // 3fa9c0d1 yields r-7-3fa9c0d1.
        return "$RELEASE_DIR_PREFIX$releaseChapterId-${attemptId.substring(0, 8)}"
    }

    fun parseReleaseDirName(name: String): Pair<Long, String>? {
        val match = releaseDirRegex.matchEntire(name) ?: return null
        // toLongOrNull returns null when the digits exceed Long range, so an oversized name is
        // rejected instead of throwing.
        val releaseId = match.groupValues[1].toLongOrNull() ?: return null
        return releaseId to match.groupValues[2]
    }

    fun engineDir(noBackupFilesDir: File): File = File(noBackupFilesDir, ENGINE_NO_BACKUP_DIR)

    fun readerCacheChapterDir(cacheDir: File, owner: String, chapterId: Long, releaseChapterId: Long): File {
        require(isValidOwner(owner)) { "Invalid offline owner." }
        // The chapter folder joins the chapter id and the release id with a dash, so chapter 12
        // with release 34 becomes 12-34.
        return File(File(File(cacheDir, READER_CACHE_DIR), owner), "$chapterId-$releaseChapterId")
    }

    fun newAttemptId(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // Masking with 0xff stops a negative byte from formatting as ffffffff. The result is
        // therefore always 32 lowercase hex characters, which matches ATTEMPT_ID_PATTERN.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
