package local.mornimane.manhwavault.offline.engine

import java.io.File
import local.mornimane.manhwavault.offline.contracts.OfflineLayout

/** 離線擁有者根目錄解析：擁有者無效 / uri 無效 / 與允許的根目錄不一致 ⇒ null。 */
class OwnerRootValidator(private val filesDir: File) {

    fun resolve(owner: String, ownerRoot: String, legacyOwnerRoot: Boolean): File? {
        if (!OfflineLayout.isValidOwner(owner)) return null
        val uri = EngineUris.toFile(ownerRoot) ?: return null
        // 遺留根目錄只允許遺留擁有者；其餘擁有者只用各自的使用者根目錄。
        val allowed = when {
            legacyOwnerRoot && owner == OfflineLayout.LEGACY_OWNER -> OfflineLayout.legacyOwnerRoot(filesDir)
            // Rejects the legacy flag for any other owner, and the legacy owner without the flag.
            legacyOwnerRoot || owner == OfflineLayout.LEGACY_OWNER -> return null
            else -> OfflineLayout.userOwnerRoot(filesDir, owner)
        }
        val left = EngineUris.canonical(uri) ?: return null
        val right = EngineUris.canonical(allowed) ?: return null
        // Returns the canonical allowed root only on an exact match; parents and subdirectories of
        // it are rejected.
        return File(right).takeIf { left == right }
    }
}
