package local.mornimane.manhwavault.offline.engine

import java.io.File
import local.mornimane.manhwavault.offline.contracts.OfflineLayout

/** Resolves an owner's offline root: invalid owner / invalid uri / not the allowed root ⇒ null. */
class OwnerRootValidator(private val filesDir: File) {

    fun resolve(owner: String, ownerRoot: String, legacyOwnerRoot: Boolean): File? {
        if (!OfflineLayout.isValidOwner(owner)) return null
        val uri = EngineUris.toFile(ownerRoot) ?: return null
        // The legacy root is allowed only for the legacy owner; other owners use only their own user root.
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
