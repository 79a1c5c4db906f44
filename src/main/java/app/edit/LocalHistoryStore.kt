/*
 * Keeps, for each change, the file as it was before it. A versions row per change points by
 * SHA-256 hash at a texts row, so identical texts are stored once, and a version whose file did
 * not exist has no hash. record checks the byte limit, stores a new text, inserts the version with
 * the next seq and prunes, all in one transaction. Readers left-join versions to texts, so
 * versions without text still come back, with null text. Limits are read on every record, merged
 * over DEFAULTS, so updateSettings and resetSettings apply from the next change.
 */
package app.edit

import com.c0x12c.client.response.LocalHistoryResponse
import com.c0x12c.client.response.LocalHistorySettingsResponse
import com.c0x12c.client.response.LocalVersionResponse
import com.c0x12c.client.response.LocalVersionTextResponse
import com.c0x12c.codewriter.HistoryChange
import com.c0x12c.codewriter.HistoryLimits
import com.c0x12c.codewriter.HistorySnapshot
import com.c0x12c.codewriter.KeptVersion
import java.util.UUID
import org.jetbrains.exposed.v1.core.JoinType
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.isNotNull
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.core.max
import org.jetbrains.exposed.v1.core.notInSubQuery
import org.jetbrains.exposed.v1.core.statements.api.ExposedBlob
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.deleteAll
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * Local History kept in [database]: each change keeps the file as it was before it, within the
 * limits stored in [LocalHistorySettingTable]. A text is stored once however many versions share it.
 */
class LocalHistoryStore(private val database: Database) : HistoryStore {
  private val versions = LocalHistoryVersionTable
  private val texts = LocalHistoryTextTable

  init {
    transaction(database) { SchemaUtils.create(versions, texts, LocalHistorySettingTable) }
  }

  override fun record(change: HistoryChange) {
    transaction(database) {
      val limits = limits()
      val text = change.before.text
      // The limit is on UTF-8 bytes, not characters: "é" counts 2.
      val bytes = text?.toByteArray(Charsets.UTF_8)
      // A text over the file limit is not kept at all, rather than kept as if there were no file.
      if (bytes != null && bytes.size > limits.maxFileBytes) return@transaction
      // A null hash marks a change made where the file did not exist; its version is still kept,
      // with chars 0.
      val hash = bytes?.let { TextCodec.sha256Hex(it) }
      // A text already stored under this hash is reused, not inserted again; stored is its byte
      // count, which usedBytes and prune add up.
      if (bytes != null && hash != null && texts.selectAll().where { texts.hash eq hash }.empty()) {
        texts.insert {
          it[texts.hash] = hash
          it[texts.bytes] = ExposedBlob(bytes)
          it[stored] = bytes.size
        }
      }
      val last = versions.seq.max()
      // seq is one past the highest, or 1 when empty. Lists and pruning order by seq rather than
      // by at, because several changes can share a timestamp.
      val seq = (versions.select(last).single()[last] ?: 0L) + 1
      versions.insert {
        it[id] = UUID.randomUUID().toString()
        it[workspace] = change.workspace
        it[file] = change.file
        it[at] = change.timestamp
        it[versions.seq] = seq
        it[kind] = change.origin
        it[label] = change.label
        it[author] = change.actor
        it[editId] = change.sid
        it[turnId] = change.turnId
        // The version kept is the file's version before the change, not the one the change leads
        // to.
        it[version] = change.before.version
        it[textHash] = hash
        it[chars] = text?.length ?: 0
        it[crlf] = change.before.crlf
      }
      // Pruning follows the insert in the same transaction, so the new version counts toward the
      // workspace's total.
      prune(change.workspace, change.timestamp, limits)
    }
  }

  override fun readText(workspace: String, file: String): String? = transaction(database) {
    // Versions with no text are skipped, so after "old", "newer" and a deletion this still answers
    // "newer"; it answers null when the file has no version with text.
    withText().selectAll()
      .where { (versions.workspace eq workspace) and (versions.file eq file) and versions.textHash.isNotNull() }
      .orderBy(versions.seq, SortOrder.DESC)
      .limit(1)
      .firstOrNull()
      ?.text()
  }

  override fun listHistory(
    workspace: String,
    file: String,
    workspaceWide: Boolean,
    limit: Int,
  ): LocalHistoryResponse = transaction(database) {
    val rows = versions.selectAll()
      .where { if (workspaceWide) versions.workspace eq workspace else (versions.workspace eq workspace) and (versions.file eq file) }
      .orderBy(versions.seq, SortOrder.DESC)
      .limit(limit)
      .map {
        LocalVersionResponse(
          id = it[versions.id],
          file = it[versions.file],
          at = it[versions.at],
          kind = it[versions.kind],
          label = it[versions.label],
          author = it[versions.author],
          editId = it[versions.editId],
          turnId = it[versions.turnId],
          version = it[versions.version],
          chars = it[versions.chars],
          crlf = it[versions.crlf],
        )
      }
    LocalHistoryResponse(file, workspaceWide, rows)
  }

  /**
   * Null when no version has this id; the text inside is null when the version kept no file.
   */
  override fun getVersionText(id: String): LocalVersionTextResponse? =
    getKeptVersion(id)?.let { LocalVersionTextResponse(it.id, it.file, it.snapshot.text) }

  override fun getKeptVersion(id: String): KeptVersion? = transaction(database) {
    withText().selectAll().where { versions.id eq id }.firstOrNull()?.let {
      KeptVersion(
        id = id,
        workspace = it[versions.workspace],
        file = it[versions.file],
        snapshot = HistorySnapshot(it[versions.version], it.text(), it[versions.crlf]),
      )
    }
  }

  override fun getSettings(): LocalHistorySettingsResponse = transaction(database) { settings() }

  override fun updateSettings(limits: HistoryLimits): LocalHistorySettingsResponse = transaction(database) {
    limits.byName().forEach { (key, number) ->
      LocalHistorySettingTable.upsert {
        it[name] = key
        it[value] = number
      }
    }
    settings()
  }

  override fun resetSettings(): LocalHistorySettingsResponse = transaction(database) {
    // With no rows left, limits falls back to DEFAULTS for all four values.
    LocalHistorySettingTable.deleteAll()
    settings()
  }

  private fun withText() = versions.join(texts, JoinType.LEFT, versions.textHash, texts.hash)

  /**
   * Reads null when the left join found no text row for this version.
   */
  private fun ResultRow.text(): String? = getOrNull(texts.bytes)?.bytes?.toString(Charsets.UTF_8)

  /** The stored limits, with the defaults for any not stored. */
  private fun limits(): HistoryLimits {
    // Map addition lets a stored value replace the default of the same name, so getValue below
    // finds all four names: storing only maxFileBytes = 10 leaves the other three at their
    // defaults.
    val stored = DEFAULTS.byName() +
      LocalHistorySettingTable.selectAll().associate { it[LocalHistorySettingTable.name] to it[LocalHistorySettingTable.value] }
    return HistoryLimits(
      dropAfterDays = stored.getValue("dropAfterDays").toInt(),
      maxFileBytes = stored.getValue("maxFileBytes"),
      workspaceSoftCapBytes = stored.getValue("workspaceSoftCapBytes"),
      workspaceHardCapBytes = stored.getValue("workspaceHardCapBytes"),
    )
  }

  private fun settings(): LocalHistorySettingsResponse {
    val limits = limits()
    return LocalHistorySettingsResponse(
      dropAfterDays = limits.dropAfterDays,
      maxFileBytes = limits.maxFileBytes,
      workspaceSoftCapBytes = limits.workspaceSoftCapBytes,
      workspaceHardCapBytes = limits.workspaceHardCapBytes,
      usedBytes = texts.select(texts.stored).sumOf { it[texts.stored].toLong() },
      versions = versions.selectAll().count().toInt(),
    )
  }

  /**
   * Drops versions older than the limit, then, once [workspace]'s texts pass the hard cap, its
   * oldest versions until they are within the soft cap; last, the texts no version points at.
   */
  private fun prune(workspace: String, now: Long, limits: HistoryLimits) {
    // Age pruning spans all workspaces: with 1 day and now at two days, the cutoff is one day and
    // a version at 0 goes.
    val cutoff = now - limits.dropAfterDays * DAY_MS
    versions.deleteWhere { at less cutoff }
    val rows = withText().select(versions.id, versions.textHash, texts.stored)
      .where { versions.workspace eq workspace }
      .orderBy(versions.seq, SortOrder.ASC)
      .toList()
    // Keyed by hash, so a text that several versions share counts once toward used.
    val sizes = rows.filter { it[versions.textHash] != null }.associate { it[versions.textHash]!! to it[texts.stored].toLong() }
    var used = sizes.values.sum()
    if (used > limits.workspaceHardCapBytes) {
      // Counts this workspace's versions per hash, so a shared text's bytes come off used only
      // when its last version here is deleted.
      val pointers = rows.mapNotNull { it[versions.textHash] }.groupingBy { it }.eachCount().toMutableMap()
      for (row in rows) {
        // Checked before each delete, oldest first. With hard 20 and soft 15, texts of 1, 7, 7 and
        // 7 bytes (one 7 repeated) give 22. Dropping the 1-byte version gives 21, the first of the
        // shared pair leaves 21, the next gives 14, and deleting stops.
        if (used <= limits.workspaceSoftCapBytes) break
        versions.deleteWhere { id eq row[versions.id] }
        // A version with no text frees nothing, but it is still deleted.
        val hash = row[versions.textHash] ?: continue
        pointers[hash] = pointers.getValue(hash) - 1
        if (pointers[hash] == 0) used -= sizes.getValue(hash)
      }
    }
    // Any text that no version points at goes; a shared text goes only once no workspace points at
    // it.
    texts.deleteWhere { hash notInSubQuery versions.select(versions.textHash).where { versions.textHash.isNotNull() } }
  }

  private fun HistoryLimits.byName(): Map<String, Long> = mapOf(
    "dropAfterDays" to dropAfterDays.toLong(),
    "maxFileBytes" to maxFileBytes,
    "workspaceSoftCapBytes" to workspaceSoftCapBytes,
    "workspaceHardCapBytes" to workspaceHardCapBytes,
  )

  companion object {
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /** 14 days; the editor's own 2 MB file limit; 50 MB and 100 MB a workspace. */
    private val DEFAULTS = HistoryLimits(14, 2_000_000L, 50_000_000L, 100_000_000L)
  }
}
