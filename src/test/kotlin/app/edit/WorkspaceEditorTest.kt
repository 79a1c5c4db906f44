/*
 * Exercises WorkspaceEditor over a temporary folder and asserts the status that each refusal
 * carries in ApiException. The tests cover reads with version and line endings, saves and deletes
 * against a version, replace, create, path, binary and encoding checks, pictures, undo, apply and
 * change sets with moves, and the edit list and details. They end with the size trimming of
 * EditHistory and ChangeHistory.
 */
package app.edit

import com.c0x12c.codewriter.Author
import com.c0x12c.codewriter.ChangeSet
import com.c0x12c.codewriter.FileChange
import com.c0x12c.codewriter.FileMove
import com.c0x12c.codewriter.KeptWrite
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

class WorkspaceEditorTest {
  @TempDir
  lateinit var dir: Path

  /**
   * This editor gets only the folder, with no journal or history store.
   */
  private val editor = WorkspaceEditor({ dir })

  private fun put(name: String, text: String) {
    Files.createDirectories(dir.resolve(name).parent)
    dir.resolve(name).writeText(text)
  }

  private fun text(name: String) = dir.resolve(name).readText()

  /**
   * Runs block, fails unless it throws ApiException, and returns that exception's status.
   */
  private fun status(block: suspend () -> Any?): Int =
    assertThrows(ApiException::class.java) { runBlocking { block() } }.status

  @Test
  fun `reads a file's text, version and line endings`(): Unit = runBlocking {
    put("a.txt", "one\r\ntwo\r\n")
    val read = editor.readFile("a.txt")
    // content comes back with LF endings, while version is taken over the raw CRLF bytes and
    // encoding reports "crlf".
    assertEquals("one\ntwo\n", read.content)
    assertEquals(WorkspaceEditor.versionOf("one\r\ntwo\r\n".toByteArray()), read.version)
    assertEquals("crlf", read.encoding)
  }

  @Test
  fun `saves against the version it was opened at, and creates with none`(): Unit = runBlocking {
    // A null version means the file must not exist yet; the second save passes the version just
    // read.
    editor.save("a.txt", "hi\n", null, Author.USER, null)
    editor.save("a.txt", "hello\n", editor.readFile("a.txt").version, Author.USER, null)
    assertEquals("hello\n", text("a.txt"))
  }

  @Test
  fun `a stale version is refused and the file left alone`() {
    put("a.txt", "now\n")
    val stale = WorkspaceEditor.versionOf("before\n".toByteArray())
    assertEquals(409, status { editor.save("a.txt", "mine\n", stale, Author.USER, null) })
    // A null version against an existing file is a conflict too.
    assertEquals(409, status { editor.save("a.txt", "mine\n", null, Author.USER, null) })
    assertEquals(409, status { editor.delete("a.txt", stale, Author.USER, null) })
    assertEquals("now\n", text("a.txt"))
  }

  @Test
  fun `replaces the first match, or every match`(): Unit = runBlocking {
    put("a.kt", "a\nb\na\n")
    editor.replace("a.kt", "b", "c", false, Author.ASSISTANT, null)
    // all = true changes every "a"; the earlier call, with false, changed only the first match of
    // "b".
    editor.replace("a.kt", "a", "z", true, Author.ASSISTANT, null)
    assertEquals("z\nc\nz\n", text("a.kt"))
  }

  @Test
  @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  fun `old text missing, found twice, or given with line numbers`() {
    val text = "fun a() {\n  call()\n  call()\n}\n"
    fun replace(old: String, new: String) = EditApplier.replaceText(text, old, new, false, "a.kt")
    assertEquals(409, assertThrows(ApiException::class.java) { replace("nope", "x") }.status)
    // "  call()" occurs twice and all is false, so the match is refused.
    assertEquals(409, assertThrows(ApiException::class.java) { replace("  call()", "  go()") }.status)
    // Old and new text given with "N | " line prefixes match, and the file is written without the
    // prefixes.
    assertEquals("fun b() {\n  call()\n  call()\n}\n", replace("1 | fun a() {", "1 | fun b() {"))
    // A prefix with nothing after it is refused.
    assertEquals(409, assertThrows(ApiException::class.java) { replace("2 | ", "x") }.status)
  }

  @Test
  fun `creates a file, and refuses one that exists`(): Unit = runBlocking {
    val edit = editor.create("src/new.kt", "val x = 1\n", Author.ASSISTANT, "turn")
    assertTrue(edit.created)
    assertEquals("val x = 1\n", text("src/new.kt"))
    assertEquals(409, status { editor.create("src/new.kt", "again\n", Author.ASSISTANT, null) })
  }

  @Test
  fun `paths outside the folder or under git are refused`() {
    assertEquals(403, status { editor.create("../out.txt", "x", Author.ASSISTANT, null) })
    // A .git folder is refused at any depth, not only at the top.
    assertEquals(403, status { editor.create("sub/.git/config", "x", Author.ASSISTANT, null) })
    assertFalse(dir.resolveSibling("out.txt").exists())
  }

  @Test
  fun `binary and non-UTF-8 files are refused, and CRLF is kept`(): Unit = runBlocking {
    // The zero byte makes bin.dat binary, and 0xE9 on its own is not valid UTF-8; both give 415.
    dir.resolve("bin.dat").writeBytes(byteArrayOf(1, 0, 2))
    dir.resolve("latin.txt").writeBytes(byteArrayOf(0x63, 0xE9.toByte()))
    assertEquals(415, status { editor.readFile("bin.dat") })
    assertEquals(415, status { editor.replace("latin.txt", "c", "d", false, Author.ASSISTANT, null) })
    put("crlf.txt", "a\r\nb\r\n")
    editor.replace("crlf.txt", "b", "c\nd", false, Author.ASSISTANT, null)
    // The "\n" inside the new text is written as CRLF, matching the file.
    assertEquals("a\r\nc\r\nd\r\n", text("crlf.txt"))
  }

  @Test
  fun `writes a picture, and nothing else`(): Unit = runBlocking {
    val bytes = byteArrayOf(-119, 80, 78, 71)
    // The returned path is the one given, and an upper-case extension is accepted; a .txt name is
    // refused with 422.
    assertEquals("img/p.PNG", editor.writePicture("img/p.PNG", bytes))
    assertArrayEquals(bytes, dir.resolve("img/p.PNG").readBytes())
    assertEquals(422, status { editor.writePicture("notes.txt", bytes) })
  }

  @Test
  fun `deletes a file against its version`(): Unit = runBlocking {
    put("a.txt", "bye\n")
    val edit = editor.delete("a.txt", editor.readFile("a.txt").version, Author.USER, null)
    assertTrue(edit.deleted)
    assertFalse(dir.resolve("a.txt").exists())
  }

  @Test
  fun `undoes an edit once`(): Unit = runBlocking {
    put("a.txt", "one\n")
    val edit = editor.replace("a.txt", "one", "two", false, Author.ASSISTANT, null)
    editor.getHistory(edit.id)
    assertEquals("one\n", text("a.txt"))
    // A second undo of the same edit is a conflict.
    assertEquals(409, status { editor.getHistory(edit.id) })
  }

  @Test
  fun `undo is refused once the file has changed since`(): Unit = runBlocking {
    put("a.txt", "one\n")
    val edit = editor.replace("a.txt", "one", "two", false, Author.ASSISTANT, null)
    put("a.txt", "three\n")
    // The file no longer holds the edit's result, so undo refuses and "three" stays.
    assertEquals(409, status { editor.getHistory(edit.id) })
    assertEquals("three\n", text("a.txt"))
  }

  @Test
  fun `applies a list of changes`(): Unit = runBlocking {
    put("a.txt", "1\n")
    // expected null means c.txt must not exist yet, and it is created.
    val result = editor.apply(listOf(FileChange("a.txt", "1\n", "2\n"), FileChange("c.txt", null, "new\n")), Author.ASSISTANT, null)
    assertEquals(listOf("a.txt", "c.txt"), result.applied)
    assertEquals("2\n", text("a.txt"))
    assertEquals("new\n", text("c.txt"))
  }

  @Test
  fun `a conflict in apply changes nothing and names the rest`(): Unit = runBlocking {
    put("a.txt", "1\n")
    put("b.txt", "b\n")
    // a.txt holds "1\n", not the expected "0\n"; b.txt is left alone and listed as skipped.
    val result = editor.apply(listOf(FileChange("a.txt", "0\n", "2\n"), FileChange("b.txt", "b\n", "c\n")), Author.ASSISTANT, null)
    assertEquals(emptyList<String>(), result.applied)
    assertEquals("a.txt changed.", result.conflicts.single().reason)
    assertEquals(listOf("b.txt"), result.skipped)
    assertEquals("b\n", text("b.txt"))
  }

  @Test
  fun `applies a change set with moves, and undoes it`(): Unit = runBlocking {
    put("src/x/y.kt", "old\n")
    // The write names lib/y.kt, the path after src/x moves to lib, and lands there.
    val set = editor.applySet("Move x", listOf(FileChange("lib/y.kt", "old\n", "new\n")), listOf(FileMove("src/x", "lib")), Author.ASSISTANT, null)
    assertEquals("new\n", text("lib/y.kt"))
    assertFalse(dir.resolve("src/x").exists())
    // getChangeSet reverses the set: the write and the move are undone and lib is removed.
    assertTrue(editor.getChangeSet(set.id).undone)
    assertEquals("old\n", text("src/x/y.kt"))
    assertFalse(dir.resolve("lib").exists())
    // Undoing a set that is already undone is a conflict.
    assertEquals(409, status { editor.getChangeSet(set.id) })
  }

  @Test
  fun `a change set whose moves overlap, or that fails part-way, changes nothing`() {
    put("a/c.txt", "c\n")
    put("b.txt", "b\n")
    put("file", "not a folder\n")
    // Moving both a and a/c.txt in one set overlaps, and is refused with 400.
    assertEquals(400, status { editor.applySet("Overlap", emptyList(), listOf(FileMove("a", "x"), FileMove("a/c.txt", "y.txt")), Author.USER, null) })
    // The write under a regular file fails with 500, and the move of b.txt is not left behind.
    assertEquals(500, status { editor.applySet("Part", listOf(FileChange("file/new.txt", null, "n\n")), listOf(FileMove("b.txt", "moved.txt")), Author.USER, null) })
    assertEquals("b\n", text("b.txt"))
    assertFalse(dir.resolve("moved.txt").exists())
    assertEquals("c\n", text("a/c.txt"))
  }

  @Test
  fun `lists the recent edits newest first`(): Unit = runBlocking {
    val first = editor.create("a.txt", "a\n", Author.ASSISTANT, null)
    val second = editor.create("b.txt", "b\n", Author.USER, null)
    assertEquals(listOf(second.id, first.id), editor.listEdits(10).map { it.id })
  }

  @Test
  fun `shows an edit's text before and after`(): Unit = runBlocking {
    put("a.txt", "one\ntwo\n")
    val edit = editor.replace("a.txt", "two", "three", false, Author.ASSISTANT, null)
    val detail = editor.getEditDetail(edit.id)
    assertEquals("one\ntwo\n" to "one\nthree\n", detail.before to detail.after)
    // line is the first changed line, 2 here.
    assertEquals(2, detail.edit.line)
  }

  @Test
  fun `tells who edited a file lately`(): Unit = runBlocking {
    editor.create("a.txt", "a\n", Author.ASSISTANT, null)
    // A file created within the given 60 000 ms answers its author's id; a file never edited
    // answers null.
    assertEquals("assistant", editor.getVersionText("a.txt", 60_000))
    assertEquals(null, editor.getVersionText("b.txt", 60_000))
  }

  @Test
  fun `edit and change histories drop their oldest but keep the newest`() {
    // A 10-byte budget and a fixed clock: the two entries together pass 10, so the older is
    // dropped and reads as 404, while the newest is kept.
    val edits = EditHistory(maxBytes = 10, clock = { 0L })
    val old = edits.record("a.txt", "12345", "6789", false, "v1", Author.USER, null, false)
    val big = edits.record("a.txt", "123456", "789012", false, "v2", Author.USER, null, false)
    assertEquals(404, assertThrows(ApiException::class.java) { edits.findEntry(old.id) }.status)
    assertEquals("123456", edits.findEntry(big.id).beforeText)

    val changes = ChangeHistory(maxBytes = 10)
    fun change(id: String, text: String) =
      Change(ChangeSet(id, "t", "user", null, emptyList(), emptyList(), 0L), listOf(KeptWrite("a.txt", text, text, false, "v")), emptyList())
    // The same rule applies to change sets, sized by their kept writes.
    changes.add(change("old", "12345"))
    changes.add(change("big", "123456"))
    assertEquals(404, assertThrows(ApiException::class.java) { changes.findChange("old") }.status)
    assertEquals("big", changes.findChange("big").changeSet.id)
  }
}
