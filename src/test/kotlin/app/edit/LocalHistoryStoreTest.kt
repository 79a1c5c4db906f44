/*
 * Drives LocalHistoryStore directly through record with made-up changes, and once through
 * WorkspaceEditor. The tests check what is kept, listed, read back, reverted and pruned, and how
 * the settings change and reset.
 */
package app.edit

import com.c0x12c.codewriter.Author
import com.c0x12c.codewriter.HistoryChange
import com.c0x12c.codewriter.HistoryLimits
import com.c0x12c.codewriter.HistorySnapshot
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.v1.jdbc.Database
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LocalHistoryStoreTest {
  @TempDir
  lateinit var dir: Path

  /**
   * A fresh in-memory database for each test instance, so each test starts with no versions and
   * the default limits.
   */
  private val store = LocalHistoryStore(Database.connect("jdbc:h2:mem:history${System.nanoTime()};DB_CLOSE_DELAY=-1"))

  private fun change(file: String, text: String?, at: Long = 0L, workspace: String = "/w") =
    HistoryChange(workspace, file, HistorySnapshot("v-$text", text, false), HistorySnapshot("next", "", false), "edit", "user", at, null, null, null)

  private fun texts(file: String, workspace: String = "/w") =
    store.listHistory(workspace, file, false, 10).versions.map { store.getVersionText(it.id)?.text }

  @Test
  fun `reverts a file to a kept version`(): Unit = runBlocking {
    val editor = WorkspaceEditor({ dir }, history = store)
    editor.create("a.txt", "one\n", Author.ASSISTANT, null)
    editor.replace("a.txt", "one", "two", false, Author.ASSISTANT, null)
    editor.replace("a.txt", "two", "three", false, Author.ASSISTANT, null)
    // The editor's versions are found under the folder's real path.
    val kept = store.listHistory(dir.toRealPath().toString(), "a.txt", false, 10).versions
    // There is one version per change, each holding the text before it; the create's is null
    // because the file did not exist.
    assertEquals(listOf("two\n", "one\n", null), kept.map { store.getVersionText(it.id)?.text })
    // kept[1] is the text before the second change.
    editor.getLocalHistory(kept[1].id)
    assertEquals("one\n", dir.resolve("a.txt").readText())

    val other = Files.createDirectory(dir.resolve("other"))
    Files.writeString(other.resolve("a.txt"), "x")
    val error = assertThrows(ApiException::class.java) {
      // An editor over another folder is refused with 409 for a version kept under dir.
      runBlocking { WorkspaceEditor({ other }, history = store).getLocalHistory(kept[1].id) }
    }
    assertEquals(409, error.status)
  }

  @Test
  fun `keeps the version before each change`() {
    // A change to a missing file still keeps a version, with no text.
    store.record(change("a.txt", null))
    store.record(change("a.txt", "first"))
    val newest = store.listHistory("/w", "a.txt", false, 10).versions.first()
    assertEquals("v-first" to "edit", newest.version to newest.kind)
    assertEquals(listOf("first", null), texts("a.txt"))
  }

  @Test
  fun `lists a file's versions or the whole folder's, newest first`() {
    store.record(change("a.txt", "a1"))
    store.record(change("b.txt", "b1"))
    store.record(change("a.txt", "a2"))
    store.record(change("a.txt", "other", workspace = "/v"))
    assertEquals(listOf("a2", "a1"), texts("a.txt"))
    // Workspace-wide with limit 2 gives the two newest in /w; the /v change is never included.
    assertEquals(listOf("a.txt", "b.txt"), store.listHistory("/w", "a.txt", true, 2).versions.map { it.file })
  }

  @Test
  fun `reads a kept version's text and the newest kept text`() {
    store.record(change("a.txt", "old"))
    store.record(change("a.txt", "newer"))
    store.record(change("a.txt", null))
    // The deletion's version has no text, so the newest text is the one before it.
    assertEquals("newer", store.readText("/w", "a.txt"))
    assertNull(store.readText("/w", "b.txt"))
    assertNull(store.getVersionText("gone"))
    assertNull(store.getKeptVersion("gone"))
  }

  @Test
  fun `changes and resets the limits, with what is held`() {
    store.record(change("a.txt", "abc"))
    val changed = store.updateSettings(HistoryLimits(3, 100, 1_000, 2_000))
    assertEquals(HistoryLimits(3, 100, 1_000, 2_000), HistoryLimits(changed.dropAfterDays, changed.maxFileBytes, changed.workspaceSoftCapBytes, changed.workspaceHardCapBytes))
    // Three bytes for "abc", in one version.
    assertEquals(3L to 1, store.getSettings().let { it.usedBytes to it.versions })
    val reset = store.resetSettings()
    assertEquals(listOf(14L, 2_000_000L, 50_000_000L, 100_000_000L), listOf(reset.dropAfterDays.toLong(), reset.maxFileBytes, reset.workspaceSoftCapBytes, reset.workspaceHardCapBytes))
  }

  @Test
  fun `keeps within its limits, and stores a text once`() {
    store.updateSettings(HistoryLimits(1, 10, 15, 20))
    store.record(change("big.txt", "more than ten"))
    // 13 bytes pass the 10-byte limit, so no version is kept at all.
    assertEquals(emptyList<String?>(), texts("big.txt"))

    val later = 2 * 24 * 3600 * 1000L
    store.record(change("old.txt", "x"))
    store.record(change("new.txt", "y", at = later))
    // old.txt, at 0, is more than a day older than the change at two days, so it is dropped.
    assertEquals(emptyList<String?>(), texts("old.txt"))

    // 1 + 7 + 7 bytes, the repeated text once; the fourth passes the hard cap and drops to the soft.
    listOf("aaaaaaa", "bbbbbbb", "aaaaaaa", "ccccccc").forEach { store.record(change("a.txt", it, at = later)) }
    // The total of 22 passes the hard cap of 20, so the oldest versions go, new.txt's "y" among
    // them, until 14 is within 15.
    assertEquals(listOf("ccccccc", "aaaaaaa"), texts("a.txt"))
    assertEquals(emptyList<String?>(), texts("new.txt"))
    assertEquals(14L, store.getSettings().usedBytes)
  }
}
