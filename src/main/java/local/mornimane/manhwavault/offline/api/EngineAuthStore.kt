package local.mornimane.manhwavault.offline.api

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.text.Charsets
import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.OfflineLayout

/**
 * File-backed, in-memory auth state: the engine's runtime [ApiConfig], its
 * per-owner engine token grants and its accepted API features.
 *
 * The versioned schema — `schema`, `config{apiBase,anonKey,appVersion}`,
 * `owners[owner]{token,expiresAtMs,renewAfterMs,absoluteExpiresAtMs}`,
 * `apiFeatures[]` — is written to one file. Writes go through a synced temp
 * file that is then renamed over the target. A schema mismatch or unreadable
 * file starts EMPTY; there is no migration.
 *
 * All access is synchronized and the file is loaded lazily on first access,
 * so construction performs no I/O.
 */
class EngineAuthStore(
  private val file: File,
  private val log: ApiLog = ApiLog.Silent,
) {
  private val lock = Any()

  // Guarded by [lock].
  private var configValue: ApiConfig? = null
  private val grants = LinkedHashMap<String, EngineTokenGrant>()
  private var featuresValue: Set<String> = emptySet()
  private var loaded = false

  /** The engine's runtime config, or null when never configured. */
  fun config(): ApiConfig? = synchronized(lock) {
    ensureLoaded()
    configValue
  }

  /** Sets the runtime config, persisting the change. */
  fun setConfig(value: ApiConfig) {
    synchronized(lock) {
      ensureLoaded()
      // An unchanged config skips the disk write.
      if (configValue == value) return
      configValue = value
      persist()
    }
  }

  /** The last stored API feature list. */
  fun features(): Set<String> = synchronized(lock) {
    ensureLoaded()
    featuresValue
  }

  /** Stores the API feature list, persisting the change. */
  fun setFeatures(value: Set<String>) {
    synchronized(lock) {
      ensureLoaded()
      if (featuresValue == value) return
      // Copied so later changes to the caller's set cannot alter stored state; insertion order is
      // kept for the written array.
      featuresValue = LinkedHashSet(value)
      persist()
    }
  }

  /** The engine token grant for [owner], or null when none is held. */
  fun grant(owner: String): EngineTokenGrant? = synchronized(lock) {
    ensureLoaded()
    grants[owner]
  }

  /** Stores [grant] for [owner], persisting the change. */
  fun putGrant(owner: String, grant: EngineTokenGrant) = synchronized(lock) {
    ensureLoaded()
    grants[owner] = grant
    persist()
  }

  /**
   * Installs [replacement] for [owner] only while the current grant is
   * [expectedToken]. Per-token compare-and-set: invalidating, restoring or
   * clearing a token grant must not erase a newer grant stored meanwhile.
   * Returns whether [replacement] (null = clear) was installed.
   */
  fun replaceGrantIf(owner: String, expectedToken: String, replacement: EngineTokenGrant?): Boolean =
    synchronized(lock) {
      ensureLoaded()
      // An owner with no grant never matches, because null never equals a String, so nothing is
      // installed for it.
      if (grants[owner]?.token != expectedToken) return false
      if (replacement == null) grants.remove(owner) else grants[owner] = replacement
      persist()
      true
    }

  /** Removes [owner]'s grant unconditionally, persisting the change; returns whether one was held. */
  fun removeGrant(owner: String): Boolean = synchronized(lock) {
    ensureLoaded()
    val removed = grants.remove(owner) != null
    // Nothing removed means no write.
    if (removed) persist()
    removed
  }

  /** Reads the auth file once; absent = fresh empty store. Starts empty on any read error. */
  private fun ensureLoaded() {
    if (loaded) return
    // Set before reading so a failed or missing file is not re-read on every later access; the
    // store then stays as loaded or empty.
    loaded = true
    if (!file.exists()) return
    try {
      read(MiniJson.parse(file.readText(Charsets.UTF_8)))
    } catch (e: Exception) {
      // Clears anything read assigned before it threw, so a bad file never leaves partial state
      // behind.
      configValue = null
      grants.clear()
      featuresValue = emptySet()
      log.warn("auth file unreadable; starting empty", e)
    }
  }

  private fun read(root: JsonValue) {
    val obj = root.asObject() ?: throw IOException("auth file is not an object")
    // Only schema exactly 1 is accepted; a missing, different or fractional value rejects the
    // whole file, which then starts empty.
    if (obj["schema"]?.asLongOrNull() != SCHEMA.toLong()) {
      throw IOException("unsupported auth file schema")
    }
    obj["config"]?.asObject()?.let { c ->
      val apiBase = c["apiBase"]?.asStringOrNull() ?: return@let
      val anonKey = c["anonKey"]?.asStringOrNull() ?: return@let
      configValue = ApiConfig(apiBase, anonKey, appVersion = c["appVersion"]?.asStringOrNull() ?: "")
    }
    obj["owners"]?.asObject()?.fields?.forEach { (owner, entry) ->
      val g = entry.asObject() ?: return@forEach
      // Bad owner entries are skipped one at a time, so one malformed grant does not discard the
      // others.
      if (!OfflineLayout.isValidOwner(owner)) return@forEach
      val token = g["token"]?.asStringOrNull() ?: return@forEach
      val grant = EngineTokenGrant(
        token = token,
        expiresAtMs = g["expiresAtMs"]?.asLongOrNull() ?: return@forEach,
        renewAfterMs = g["renewAfterMs"]?.asLongOrNull() ?: return@forEach,
        absoluteExpiresAtMs = g["absoluteExpiresAtMs"]?.asLongOrNull() ?: return@forEach,
      )
      if (grant.isWellFormed()) grants[owner] = grant
    }
    featuresValue = obj["apiFeatures"]?.asStringList()?.toCollection(LinkedHashSet()) ?: emptySet()
  }

  private fun persist() {
    val fields = LinkedHashMap<String, JsonValue>()
    fields["schema"] = JsonNumber.of(SCHEMA)
    configValue?.let { c ->
      fields["config"] = JsonObject(
        linkedMapOf(
          "apiBase" to JsonString(c.apiBase),
          "anonKey" to JsonString(c.anonKey),
          "appVersion" to JsonString(c.appVersion),
        ),
      )
    }
    fields["owners"] = JsonObject(
      grants.mapValues { (_, g) ->
        JsonObject(
          linkedMapOf(
            "token" to JsonString(g.token),
            "expiresAtMs" to JsonNumber.of(g.expiresAtMs),
            "renewAfterMs" to JsonNumber.of(g.renewAfterMs),
            "absoluteExpiresAtMs" to JsonNumber.of(g.absoluteExpiresAtMs),
          ),
        )
      },
    )
    fields["apiFeatures"] = JsonArray(featuresValue.map { JsonString(it) })
    // Write failures are logged and swallowed: memory already holds the new value, so the file
    // lags until a later persist succeeds.
    try {
      writeAtomically(MiniJson.stringify(JsonObject(fields)))
    } catch (e: IOException) {
      log.warn("auth file write failed", e)
    }
  }

  /** Writes through a synced temp file that is then renamed over the target. */
  private fun writeAtomically(text: String) {
    val dir = file.parentFile
    // isDirectory is checked again after mkdirs fails, in case the directory appeared in between.
    if (dir != null && !dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
      throw IOException("cannot create ${dir.name}")
    }
    // The temp file sits in the same directory so the rename stays on one filesystem.
    val tmp = File(dir, "${file.name}.tmp")
    FileOutputStream(tmp).use { stream ->
      stream.write(text.toByteArray(Charsets.UTF_8))
      // Synced before the rename so the renamed file already holds the full content.
      stream.fd.sync()
    }
    // renameTo may refuse to overwrite an existing target; deleting the target and retrying
    // handles that case.
    if (!tmp.renameTo(file)) {
      file.delete()
      if (!tmp.renameTo(file)) throw IOException("cannot replace ${file.name}")
    }
  }

  companion object {
    const val SCHEMA = 1

    /** The canonical `auth.v1.json` file inside the engine directory under [noBackupFilesDir]. */
    fun fileIn(noBackupFilesDir: File): File =
      File(OfflineLayout.engineDir(noBackupFilesDir), OfflineLayout.AUTH_FILE)
  }
}
