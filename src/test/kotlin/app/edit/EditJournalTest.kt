/*
 * Checks that the editor journals only writes made within a turn, and records each one's versions
 * and texts as WRITTEN. It also checks that a write is refused with 503, and the file left
 * untouched, when its journal row cannot be saved.
 */
package app.edit

import com.c0x12c.codewriter.Author
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EditJournalTest {
  @TempDir
  lateinit var dir: Path

  /**
   * A new in-memory database for each test instance; DB_CLOSE_DELAY=-1 keeps it alive between
   * transactions.
   */
  private val database = Database.connect("jdbc:h2:mem:journal${System.nanoTime()};DB_CLOSE_DELAY=-1")
  private val editor = WorkspaceEditor({ dir }, journal = EditJournal(database))

  private fun rows() = transaction(database) { EditJournalTable.selectAll().toList() }

  @Test
  fun `a write in a turn is on record and settled`(): Unit = runBlocking {
    dir.resolve("a.txt").writeText("one\n")
    editor.replace("a.txt", "one", "two", false, Author.ASSISTANT, null)
    // A write with a null turn id leaves no row.
    assertEquals(0, rows().size)
    editor.replace("a.txt", "two", "three", false, Author.ASSISTANT, "turn-1")
    val row = rows().single()
    assertEquals("WRITTEN", row[EditJournalTable.state])
    assertEquals(WorkspaceEditor.versionOf("two\n".toByteArray()), row[EditJournalTable.beforeVersion])
    assertEquals(WorkspaceEditor.versionOf("three\n".toByteArray()), row[EditJournalTable.afterVersion])
    assertEquals("two\n" to "three\n", row[EditJournalTable.beforeText] to row[EditJournalTable.afterText])
    assertEquals("turn-1", row[EditJournalTable.turnId])
  }

  @Test
  fun `a write whose record cannot be saved is refused`() {
    dir.resolve("a.txt").writeText("one\n")
    // With the table gone, saving the journal row fails.
    transaction(database) { SchemaUtils.drop(EditJournalTable) }
    val error = assertThrows(ApiException::class.java) {
      runBlocking { editor.replace("a.txt", "one", "two", false, Author.ASSISTANT, "turn-1") }
    }
    assertEquals(503, error.status)
    // The file still holds its old text, so the refused write never reached disk.
    assertEquals("one\n", dir.resolve("a.txt").readText())
  }
}
