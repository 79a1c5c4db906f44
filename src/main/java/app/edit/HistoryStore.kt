package app.edit

import com.c0x12c.client.response.LocalHistoryResponse
import com.c0x12c.client.response.LocalHistorySettingsResponse
import com.c0x12c.client.response.LocalVersionTextResponse
import com.c0x12c.codewriter.HistoryChange
import com.c0x12c.codewriter.HistoryLimits
import com.c0x12c.codewriter.KeptVersion

/**
 * Where kept local-history versions are recorded, and where they are read back.
 * [NOOP] records and serves nothing.
 */
interface HistoryStore {
  /** Store one kept version. */
  fun record(change: HistoryChange)

  /** Store a batch of versions. */
  fun recordAll(changes: List<HistoryChange>) {
    // Records one at a time; an implementation can override this to store the batch together.
    for (change in changes) record(change)
  }

  /** The kept text for [file] in [workspace], or null. */
  fun readText(workspace: String, file: String): String?

  /** The versions kept for a file, or for the whole workspace. */
  fun listHistory(
    workspace: String,
    file: String,
    workspaceWide: Boolean,
    limit: Int,
  ): LocalHistoryResponse

  /** The kept text of one version, or null once it has been dropped. */
  fun getVersionText(id: String): LocalVersionTextResponse?

  /** Everything kept for one version, or null once it has been dropped. */
  fun getKeptVersion(id: String): KeptVersion?

  /** The limits the local history runs with, and how much it is currently holding. */
  fun getSettings(): LocalHistorySettingsResponse

  /** Change the retention limits and return what they are now. */
  fun updateSettings(limits: HistoryLimits): LocalHistorySettingsResponse

  /** Put the retention limits back to their defaults. */
  fun resetSettings(): LocalHistorySettingsResponse

  companion object {
    /** Record nothing and serve nothing. Lets a caller wire history without it taking effect. */
    val NOOP: HistoryStore =
      object : HistoryStore {
        // Stores nothing, so every read below returns null or empty.
        override fun record(change: HistoryChange) = Unit

        override fun readText(workspace: String, file: String): String? = null

        override fun listHistory(
          workspace: String,
          file: String,
          workspaceWide: Boolean,
          limit: Int,
        ): LocalHistoryResponse = LocalHistoryResponse(file, workspaceWide, emptyList())

        override fun getVersionText(id: String): LocalVersionTextResponse? = null

        override fun getKeptVersion(id: String): KeptVersion? = null

        // Fixed values tied to no stored limits; usedBytes and versions stay zero because nothing
        // is kept.
        override fun getSettings(): LocalHistorySettingsResponse =
          LocalHistorySettingsResponse(
            dropAfterDays = 14,
            maxFileBytes = 256,
            workspaceSoftCapBytes = 0L,
            workspaceHardCapBytes = 0L,
            usedBytes = 0,
            versions = 0,
          )

        // Ignores the requested limits and reports the fixed settings, so a change never takes
        // effect.
        override fun updateSettings(limits: HistoryLimits): LocalHistorySettingsResponse = getSettings()

        override fun resetSettings(): LocalHistorySettingsResponse = getSettings()
      }
  }
}
