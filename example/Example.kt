package example

import app.edit.ApiException
import app.edit.EditJournal
import app.edit.LocalHistoryStore
import app.edit.WorkspaceEditor
import com.c0x12c.codewriter.Author
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.jetbrains.exposed.v1.jdbc.Database

/**
 * Builds [WorkspaceEditor] over the folder in the first argument, with its journal and Local
 * History on an H2 file database in the second (else the system's temp folder), and makes a few
 * calls, printing each result.
 */
fun main(args: Array<String>): Unit = runBlocking {
  val folder = Path.of(args.firstOrNull() ?: error("usage: Example FOLDER [DATA_FOLDER]")).toRealPath()
  val data = Path.of(args.getOrNull(1) ?: System.getProperty("java.io.tmpdir")).toAbsolutePath()
  val database = Database.connect("jdbc:h2:file:${data.resolve("workspace-edit")}")
  val history = LocalHistoryStore(database)
  val editor = WorkspaceEditor({ folder }, journal = EditJournal(database), history = history)

  show("create") { editor.create("example.txt", "hello\n", Author.USER, null) }
  val edit = show("replace") { editor.replace("example.txt", "hello", "hello, world", false, Author.ASSISTANT, "turn-1") }
  show("edits") { editor.listEdits(10) }
  edit?.let { show("undo") { editor.getHistory(it.id) } }
  val kept = show("kept versions") { history.listHistory(folder.toString(), "example.txt", false, 50) }
  kept?.versions?.lastOrNull()?.let { show("revert to the oldest") { editor.getLocalHistory(it.id) } }
  show("settings") { history.getSettings() }
}

/** Prints what [call] answers, or the status, reason and fix of its ApiException. */
private suspend fun <T> show(name: String, call: suspend () -> T): T? =
  try {
    call().also { println("$name: $it") }
  } catch (e: ApiException) {
    println("$name: ${e.status} ${e.message} ${e.fix.orEmpty()}")
    null
  }
