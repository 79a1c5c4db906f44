/*
 * Guards each change to files under a workspace root with version checks, one mutex, an optional
 * journal of intended writes, and two logs: one of single edits for undo and one of multi-file
 * change sets. A version is the SHA-256 hex digest of a file's raw bytes, or the string "deleted"
 * when the file is missing, so callers hand back the version they read and get a 409 if the disk
 * has moved on. Single edits go through applyTextEdit or deleteFile, which journal the write,
 * record a response, add local history and call onChange, in that order. Multi-file changes are
 * first built as FileEntry steps and checked; applyWithJournal then runs the steps and rolls back
 * on failure, and recordChangeSet logs the result.
 */
package app.edit

import com.c0x12c.client.response.EditDetailResponse
import com.c0x12c.client.response.EditResponse
import com.c0x12c.client.response.FileTextResponse
import com.c0x12c.codewriter.Author
import com.c0x12c.codewriter.ChangeSet
import com.c0x12c.codewriter.ChangeSetResult
import com.c0x12c.codewriter.FileChange
import com.c0x12c.codewriter.FileConflict
import com.c0x12c.codewriter.FileMove
import com.c0x12c.codewriter.HistoryChange
import com.c0x12c.codewriter.HistorySnapshot
import com.c0x12c.codewriter.JournalEntry
import com.c0x12c.codewriter.JournalState
import com.c0x12c.codewriter.KeptWrite
import java.nio.file.Path
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Reads and changes workspace files, keeping a journal of writes and the history of edits. */
class WorkspaceEditor(
  root: () -> Path,
  private val onChange: (String) -> Unit = {},
  limit: Long = 32_000_000L,
  private val clock: () -> Long = System::currentTimeMillis,
  private val journal: JournalListener = JournalListener.DEFAULT,
  private val history: HistoryStore = HistoryStore.NOOP,
) : FileEditor {
  // Turns caller paths into WorkspaceFile values under the root; every method below resolves
  // through it before touching disk.
  private val workspace = FileResolver(root)
  // Recent single edits, kept for getHistory undo, getEditDetail and listEdits, bounded by the
  // full limit.
  private val responses = EditHistory(limit, clock)
  // Change sets for getChangeSet, given a quarter of the limit: with the default 32,000,000 that
  // is 8,000,000 bytes.
  private val changeLog = ChangeHistory(maxBytes = limit / 4)

  // Serializes every change to the workspace.
  private val lock = Mutex()

  // Shared helpers that need no instance state.
  companion object {
    private val ignoredNames = FileResolver.VCS_DIRECTORY_NAMES

    // Hashes the raw bytes, not the decoded text, so a file that differs only in line endings gets
    // a different version. "deleted" is not a hex string, so it can never equal a real digest.
    fun versionOf(bytes: ByteArray): String = TextCodec.sha256Hex(bytes)
  }

  /** Reads a file's text with its version and line endings. */
  override suspend fun readFile(path: String) = runInterruptible(Dispatchers.IO) {
    val file = workspace.resolveFile(path)
    // Directories and missing paths are both reported as absent.
    if (!file.isRegularFile()) throw ApiException(404, "${file.relativePath} does not exist.")
    val bytes = file.readBytes()
    val decoded = TextCodec.decode(bytes, file.relativePath)
    FileTextResponse(
      file = file.relativePath,
      content = decoded.text,
      version = versionOf(bytes),
      encoding = if (decoded.crlf) "crlf" else "lf",
    )
  }

  // Saves a whole file. A null expectedVersion means create, and any other value must match the
  // file on disk.
  override suspend fun save(path: String, text: String, expectedVersion: String?, author: Author, turnId: String?): EditResponse =
    locked({
      val file = workspace.resolveFile(path)
      val exists = file.exists()
      if (expectedVersion == null) {
        if (exists) throw ApiException(409, "${file.relativePath} already exists.", "open it and save from there.")
        // A new file is written with "deleted" as its prior version, no prior text and LF endings.
        return@locked applyTextEdit(file, null, "deleted", text, false, author, turnId)
      }
      // A non-null version for a missing file is refused rather than silently re-creating it.
      if (!exists) throw ApiException(409, "${file.relativePath} was deleted since it was opened.", "save it again to create it, or close it.")
      val bytes = file.readBytes()
      // Compares digests of the raw bytes, so any change on disk, even to line endings alone,
      // counts as a conflict.
      if (versionOf(bytes) != expectedVersion) throw ApiException(409, "${file.relativePath} changed on disk since it was opened.", "reload it to see the change, then make yours again.")
      val decoded = TextCodec.decode(bytes, file.relativePath)
      // Keeps the file's current CRLF or LF style for the new text.
      applyTextEdit(file, decoded.text, expectedVersion, text, decoded.crlf, author, turnId)
    })

  // Replaces text in an existing file. Unlike save, it takes no version from the caller and checks
  // against what it reads right now, inside the lock.
  override suspend fun replace(path: String, oldText: String?, newText: String, replaceAll: Boolean, author: Author, turnId: String?): EditResponse =
    locked({
      val file = workspace.resolveFile(path)
      if (!file.isRegularFile()) throw ApiException(404, "${file.relativePath} does not exist.", "check the path with list_files or search_code, or make it with create_file.")
      val bytes = file.readBytes()
      val decoded = TextCodec.decode(bytes, file.relativePath)
      // A null oldText is passed on as an empty string. How matches are found and counted is
      // decided by EditApplier.replaceText.
      val next = EditApplier.replaceText(decoded.text, oldText.orEmpty(), newText, replaceAll, file.relativePath)
      applyTextEdit(
        file = file,
        expectedText = decoded.text,
        expectedVersion = versionOf(bytes),
        nextText = next,
        crlf = decoded.crlf,
        author = author,
        turnId = turnId,
      )
    })

  // Creates a file that must not exist yet, with the same defaults as save's create path.
  override suspend fun create(path: String, text: String, author: Author, turnId: String?): EditResponse =
    locked({
      val file = workspace.resolveFile(path)
      if (file.exists()) throw ApiException(409, "${file.relativePath} already exists.", "change it with edit_file instead.")
      applyTextEdit(file, null, "deleted", text, false, author, turnId)
    })

  /** The file types writePicture accepts. */
  private val pictureExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "svg")

  // Writes binary image bytes directly, with no journal, no edit record and no local history; only
  // onChange is told.
  override suspend fun writePicture(path: String, bytes: ByteArray): String = locked({
    val file = workspace.resolveFile(path)
    // Takes the text after the last dot, or "" when there is none, lowercased with the root locale
    // so the check does not depend on the system language.
    val extension = file.relativePath.substringAfterLast('.', "").lowercase(Locale.ROOT)
    if (extension !in pictureExtensions) {
      throw ApiException(422, "${file.relativePath} is not a picture: only ${pictureExtensions.joinToString()} are written.")
    }
    // The cap is 10 × 1024 × 1024 bytes. The message rounds down to whole KB: 12,000,000 bytes
    // reports 11718 KB.
    if (bytes.isEmpty() || bytes.size > 10_485_760) {
      throw ApiException(422, "A picture is written up to 10 MB; this one is ${bytes.size / 1024} KB.")
    }
    if (file.exists()) throw ApiException(409, "${file.relativePath} already exists.")
    // The second argument is true here, as it is wherever the target did not exist before the
    // write.
    file.writeBytes(bytes, true)
    onChange(file.relativePath)
    file.relativePath
  })

  // Deletes a file only if its current bytes still hash to expectedVersion.
  override suspend fun delete(path: String, expectedVersion: String, author: Author, turnId: String?): EditResponse =
    locked({
      val file = workspace.resolveFile(path)
      if (!file.isRegularFile()) throw ApiException(404, "${file.relativePath} does not exist.")
      val bytes = file.readBytes()
      if (versionOf(bytes) != expectedVersion) throw ApiException(409, "${file.relativePath} changed on disk since it was read.", "look at it again first.")
      val decoded = TextCodec.decode(bytes, file.relativePath)
      // The decoded text and line-ending style are kept with the deletion so it can be undone
      // later.
      deleteFile(
        file = file,
        expectedText = decoded.text,
        expectedVersion = expectedVersion,
        crlf = decoded.crlf,
        author = author,
        turnId = turnId,
      )
    })

  /** Undoes a recorded edit, if the file has not changed since. */
  override suspend fun getHistory(id: String): EditResponse = locked({
    // The recorded response holds the version the file had right after the edit. The file must
    // still be at that version.
    val target = responses.findEntry(id)
    val file = workspace.resolveFile(target.response.file)
    // A missing file compares as "deleted", so undoing a delete works only while the path is still
    // absent.
    val current = file.readBytesOrNull()?.let { versionOf(it) } ?: "deleted"
    if (current != target.response.version) {
      throw ApiException(409, "${file.relativePath} changed after that edit.", "undo the later edits first, or change it by hand.")
    }
    val restoreText = target.beforeText
    // No before-text means the edit created the file, so undo deletes it; otherwise the
    // before-text is written back over the after-text.
    val response = if (restoreText == null) {
      deleteFile(file, target.afterText ?: "", target.response.version, target.isCrlf, Author.USER, null, "undo")
    } else {
      applyTextEdit(file, target.afterText, target.response.version, restoreText, target.isCrlf, Author.USER, null, "undo")
    }
    // Marked undone only after the write succeeded; a thrown conflict leaves the entry as it was.
    target.markUndone()
    response
  })

  // Reverts a file to a version kept by the history store, checking it against whatever is on disk
  // now instead of a version held by the caller.
  override suspend fun getLocalHistory(id: String): EditResponse = locked({
    val entry = history.getKeptVersion(id)
      ?: throw ApiException(404, "That version is no longer kept.", "Local History keeps versions within the limits in Settings › Editor › Local History.")
    val file = workspace.resolveFile(entry.file)
    // Kept entries store the workspace root as a string, so a version saved under another root is
    // refused even if the relative path matches.
    if (file.root.toString() != entry.workspace) throw ApiException(409, "That version was kept for another folder.")
    val current = readSnapshot(file)
    // The current digest becomes the expected version of the journal entry and the before state in
    // history.
    val currentVersion = current.bytes?.let { versionOf(it) } ?: "deleted"
    val text = entry.snapshot.text
    if (text != null) {
      // A file that is gone is re-created with the kept version's line endings.
      applyTextEdit(file, current.text, currentVersion, text, if (current.bytes != null) current.crlf else entry.snapshot.crlf, Author.USER, null, "revert")
    } else {
      // A kept version with no text records a deleted file, so reverting to it deletes, and there
      // is nothing to do if the file is already gone.
      if (current.text == null) throw ApiException(409, "${file.relativePath} is already deleted.")
      deleteFile(file, current.text, currentVersion, current.crlf, Author.USER, null, "revert")
    }
  })

  /** Undoes a whole change set: its writes, then its moves in reverse. */
  override suspend fun getChangeSet(id: String): ChangeSet = locked({
    // Rebuilds every write as the reverse step: the kept after-text becomes the expected text and
    // the kept before-text becomes the next text.
    val kept = changeLog.findChange(id)
    val writes = kept.writes.map { write ->
      val file = workspace.resolveFile(write.path)
      val bytes = file.readBytesOrNull()
      val current = bytes?.let { versionOf(it) } ?: "deleted"
      // All files are checked before anything is written, so one changed file throws a 409 and
      // leaves every other file untouched.
      if (current != write.afterVersion) {
        throw ApiException(409, "${file.relativePath} changed after that change. Nothing was undone.", "undo the later edits first, or change it by hand.")
      }
      // A null before-text means the change created the file, so the undo has no next bytes and
      // deletes it.
      val encoded = write.before?.let { TextCodec.encode(it, write.crlf, file.relativePath) }
      FileEntry.WriteOperation(file, write.after, bytes, encoded?.text, encoded?.bytes, write.crlf, UUID.randomUUID().toString())
    }
    // Moves are reversed in order and in direction, so the last move made is the first one undone,
    // each taking its destination back to its source.
    val moves = kept.changeSet.moves.asReversed().map { move ->
      FileEntry.MoveOperation(workspace.resolveFile(move.to, true), workspace.resolveFile(move.from, true))
    }
    validateMoves(moves)
    // Writes come before moves here, the reverse of applySet, so each write lands at the path it
    // had after the change, before the moves carry it back.
    applyWithJournal(writes + moves, Author.USER, null)
    moves.firstOrNull()?.from?.removeEmptyDirectories(kept.createdDirectories)
    // Recorded with a null sid, so the undo's ChangeSet has an empty id and is not added to
    // changeLog.
    recordChangeSet(null, "Undo ${kept.changeSet.title}", moves, writes, Author.USER, null)
    kept.markUndone(kept.changeSet.copy(undone = true))
    kept.changeSet
  })

  /** Applies the changes one by one, stopping at the first conflict. */
  override suspend fun apply(changes: List<FileChange>, author: Author, turnId: String?): ChangeSetResult =
    locked({
      // Duplicates are compared after resolving, so two spellings of the same file are caught as
      // well.
      val files = changes.map { workspace.resolveFile(it.path) }
      files.groupBy { it.relativePath }.values.firstOrNull { it.size > 1 }?.let { named ->
        throw ApiException(400, "${named.first().relativePath} is named twice in one change.")
      }
      // First pass: every change is checked before any is applied. If one conflicts, none are
      // applied, and the paths that did not conflict are returned as the third list.
      val conflicts = changes.indices.mapNotNull { i -> checkConflict(changes[i], files[i]) }
      if (conflicts.isNotEmpty()) {
        return@locked ChangeSetResult(
          emptyList(),
          conflicts,
          changes.map { it.path }.filter { path -> conflicts.none { it.path == path } },
        )
      }
      val applied = ArrayList<String>()
      // Second pass: each change is checked again just before it is applied, because earlier
      // changes in the list may have touched it. The first conflict stops the loop and reports the
      // paths applied so far and those after it.
      changes.forEachIndexed { i, change ->
        checkConflict(change, files[i])?.let { conflict ->
          return@locked ChangeSetResult(applied, listOf(conflict), changes.drop(i + 1).map { it.path })
        }
        applyChange(change, files[i], author, turnId)
        applied += change.path
      }
      ChangeSetResult(applied, emptyList(), emptyList())
    })

  // Applies moves and text changes as one unit that is all applied or, after rollback, not
  // applied, and records it in changeLog so getChangeSet can undo it.
  override suspend fun applySet(
    title: String,
    changes: List<FileChange>,
    moves: List<FileMove>,
    author: Author,
    turnId: String?,
  ): ChangeSet = locked({
    if (changes.isEmpty() && moves.isEmpty()) throw ApiException(400, "There is nothing to change.")
    val moveOps = moves.map { move ->
      FileEntry.MoveOperation(workspace.resolveFile(move.from, true), workspace.resolveFile(move.to, true))
    }
    // Every move is checked before any file is read or written.
    validateMoves(moveOps)
    val index = PathIndex(moveOps)
    val files = changes.map { workspace.resolveFile(it.path) }
    files.groupBy { it.relativePath }.values.firstOrNull { it.size > 1 }?.let { named ->
      throw ApiException(400, "${named.first().relativePath} is named twice in one change.")
    }
    val stale = ArrayList<String>()
    val writes = changes.indices.mapNotNull { i ->
      val file = files[i]
      // A write must name the path where a moved file ends up. Naming its old path is refused,
      // since that path will not exist after the moves.
      index.findBySource(file.relativePath)?.let {
        throw ApiException(400, "${file.relativePath} is moved by this change: name it by where it goes.")
      }
      // A path inside a move's destination is read where it is before the move.
      val source = index.findByDestination(file.relativePath)?.let { move ->
        workspace.resolveFile(index.rebase(file.relativePath, move))
      } ?: file
      val current = readSnapshot(source)
      // Stale files are collected rather than thrown on at once, so the error can count all of
      // them.
      if (current.text != changes[i].expected) {
        stale += file.relativePath
        null
      } else {
        // The next text takes the current file's line-ending style; for a file that does not exist
        // yet that is LF, since readSnapshot gives crlf false.
        val encoded = changes[i].next?.let { TextCodec.encode(it, current.crlf, file.relativePath) }
        // A change whose encoded result equals the current text adds no step. This also covers a
        // missing file that was expected to stay missing.
        if (current.text == encoded?.text) {
          null
        } else {
          FileEntry.WriteOperation(
            file,
            current.text,
            current.bytes,
            encoded?.text,
            encoded?.bytes,
            current.crlf,
            UUID.randomUUID().toString(),
          )
        }
      }
    }
    if (stale.isNotEmpty()) {
      // Builds the error subject. With one path: "a.kt has". With two: "a.kt and 1 more file
      // have". With four: "a.kt and 3 more files have".
      val subject = if (stale.size == 1) {
        stale[0] + " has"
      } else {
        stale[0] + " and " + (stale.size - 1) + " more " + (if (stale.size == 2) "file have" else "files have")
      }
      throw ApiException(409, "$subject changed since this change was worked out. Nothing was changed.", "work it out again.")
    }
    // The set id is made before applying so it can key both the ChangeSet and every edit recorded
    // under it.
    val sid = UUID.randomUUID().toString()
    // Moves run before writes, so each write lands at the path it names, which is the path after
    // the move.
    applyWithJournal(moveOps + writes, author, turnId)
    val (changeSet, kept) = recordChangeSet(sid, title, moveOps, writes, author, turnId)
    // Must follow applyWithJournal, because each move's createdDirectories is filled in only while
    // that move runs.
    changeLog.add(Change(changeSet, kept, moveOps.flatMap { it.createdDirectories }))
    changeSet
  })

  override fun getEditDetail(id: String): EditDetailResponse = responses.getDetail(id)

  override fun listEdits(limit: Int): List<EditResponse> = responses.recent(limit)

  // Every change runs on the IO dispatcher while holding the mutex. The mutex is not reentrant, so
  // code running inside block must never call locked again.
  private suspend fun <T> locked(block: () -> T): T =
    withContext(Dispatchers.IO) { lock.withLock { block() } }

  /** Refuses moves that cannot be made, before anything is changed. */
  private fun validateMoves(moves: List<FileEntry.MoveOperation>) {
    moves.forEach { move ->
      if (!move.from.exists() && !move.from.isDirectory()) {
        throw ApiException(404, "${move.from.relativePath} does not exist.")
      }
      if (move.from.relativePath == move.to.relativePath) {
        throw ApiException(400, "${move.from.relativePath} is moved onto itself.")
      }
      // Refuses to move a directory into its own subtree, for example a to a/b.
      if (move.to.startsWith(move.from)) {
        throw ApiException(400, "${move.from.relativePath} cannot be moved into itself.")
      }
      // Moves never overwrite: an existing destination is a conflict.
      if (move.to.exists()) {
        throw ApiException(409, "${move.to.relativePath} already exists.", "choose another name.")
      }
    }
    // PathIndex.findOverlap compares the moves with each other; the first overlapping pair it
    // returns fails the whole set.
    PathIndex.findOverlap(moves)?.let { (first, second) ->
      throw ApiException(400, "${first.from.relativePath} and ${second.from.relativePath} overlap in one change.")
    }
  }

  /** Puts each step on disk, and undoes them all if one fails. */
  private fun applyWithJournal(entries: List<FileEntry>, author: Author, turnId: String?) {
    // Steps are added here only after they finish, so rollback undoes just the steps that
    // completed.
    val done = mutableListOf<FileEntry>()
    try {
      entries.forEach { entry ->
        when (entry) {
          is FileEntry.MoveOperation -> entry.createdDirectories = entry.from.moveTo(entry.to)
          is FileEntry.WriteOperation -> {
            // These digests feed the journal entry, with "deleted" standing for a side where the
            // file is missing.
            val digest = entry.bytes?.let { versionOf(it) } ?: "deleted"
            val nextDigest = entry.nextBytes?.let { versionOf(it) } ?: "deleted"
            runJournaled(
              JournalEntry(
                id = entry.sid,
                workspace = entry.path.root.toString(),
                file = entry.path.relativePath,
                actor = author.id,
                turnId = turnId ?: "",
                digest = digest,
                nextDigest = nextDigest,
                text = entry.text,
                nextText = entry.nextText,
                crlf = entry.crlf,
                state = JournalState.INTENDED,
                timestamp = clock(),
              ),
            ) {
              val bytes = entry.nextBytes
              // A write with no next bytes is a deletion. The flag is true only when the file did
              // not exist before.
              if (bytes == null) entry.path.delete()
              else entry.path.writeBytes(bytes, entry.text == null)
            }
          }
        }
        done += entry
      }
    } catch (e: Exception) {
      // Rollback runs before any error is reported; the outcome decides which error the caller
      // sees.
      val stranded = rollback(done, turnId)
      // Some steps could not be reverted, so the workspace is left part-changed, and the 500 names
      // each path that needs checking by hand.
      if (stranded.isNotEmpty()) {
        throw ApiException(
          500,
          "The change stopped part-way, and ${stranded.joinToString()} could not be put back (${e.message}).",
          "check ${if (stranded.size == 1) "it" else "them"} by hand.",
        )
      }
      // A full rollback keeps an ApiException's status and fix and adds "Nothing was changed." Any
      // other exception becomes a 500.
      when (e) {
        is ApiException -> throw ApiException(e.status, "${e.message} Nothing was changed.", e.fix)
        else -> throw ApiException(500, "The change could not be made (${e.message}). Nothing was changed.")
      }
    }
  }

  /** Undoes the entries newest first; returns the paths that could not be put back. */
  private fun rollback(entries: List<FileEntry>, turnId: String?): List<String> {
    // Paths that could not be restored. A failure on one entry does not stop the rest from being
    // tried.
    val stranded = mutableListOf<String>()
    entries.asReversed().forEach { entry ->
      runCatching {
        when (entry) {
          is FileEntry.MoveOperation -> {
            // Moves back the other way and then removes only the directories that the forward move
            // created.
            entry.to.moveTo(entry.from)
            entry.to.removeEmptyDirectories(entry.createdDirectories)
          }
          is FileEntry.WriteOperation -> {
            val before = entry.bytes
            // Restores the earlier bytes exactly, or deletes the file if it did not exist before.
            if (before == null) entry.path.delete() else entry.path.writeBytes(before, false)
            // The write had landed, so its journal entry is marked failed.
            if (!turnId.isNullOrEmpty()) {
              runCatching { journal.onState(entry.sid, JournalState.FAILED) }
            }
          }
        }
      }.onFailure {
        // A move is reported by its destination and a write by its own path.
        stranded += when (entry) {
          is FileEntry.MoveOperation -> entry.to.relativePath
          is FileEntry.WriteOperation -> entry.path.relativePath
        }
      }
    }
    return stranded
  }

  // Logs what a change set did, once its steps are on disk. It returns the public ChangeSet
  // together with the KeptWrite list that changeLog needs for undo.
  private fun recordChangeSet(
    sid: String?,
    title: String,
    moves: List<FileEntry.MoveOperation>,
    writes: List<FileEntry.WriteOperation>,
    author: Author,
    turnId: String?,
  ): Pair<ChangeSet, List<KeptWrite>> {
    // Each write gets its own history entry and edit response under its step sid, and the edit
    // response also carries the set id.
    val results = writes.map { entry ->
      val nextDigest = entry.nextBytes?.let { versionOf(it) } ?: "deleted"
      val digest = entry.bytes?.let { versionOf(it) } ?: "deleted"
      // Every step of a set is recorded with origin "refactor" and the set's title as its label.
      recordHistory(
        file = entry.path,
        before = HistorySnapshot(digest, entry.text, entry.crlf),
        after = HistorySnapshot(nextDigest, entry.nextText, entry.crlf),
        actor = author,
        origin = "refactor",
        sid = entry.sid,
        turnId = turnId,
        label = title,
      )
      responses.record(
        path = entry.path.relativePath,
        oldText = entry.text,
        newText = entry.nextText,
        crlf = entry.crlf,
        version = nextDigest,
        author = author,
        turnId = turnId,
        created = entry.text == null,
        deleted = entry.nextText == null,
        sid = entry.sid,
        changeSetId = sid,
      )
    }
    // Reports every path the change touched, at both ends of each move.
    val paths = mutableSetOf<String>()
    // Files are listed under each move's destination, where they are now. Each one is reported at
    // both paths: moving src/a to src/b with src/b/x.kt inside reports src/a/x.kt and src/b/x.kt.
    moves.forEach { move ->
      move.to.listFiles().forEach { relative ->
        paths += "${move.from.relativePath}${relative.removePrefix(move.to.relativePath)}"
        paths += relative
      }
    }
    writes.forEach { paths += it.path.relativePath }
    // The set drops duplicate paths, so onChange is called once per path even when a path is both
    // moved and written.
    paths.forEach(onChange)
    val changeSet = ChangeSet(
      id = sid ?: "",
      title = title,
      actor = author.id,
      turnId = turnId,
      moves = moves.map { FileMove(it.from.relativePath, it.to.relativePath) },
      writes = results,
      timestamp = clock(),
    )
    // afterVersion is the digest that getChangeSet later requires the file still to have before it
    // will undo the write.
    val kept = writes.map { entry ->
      KeptWrite(
        path = entry.path.relativePath,
        before = entry.text,
        after = entry.nextText,
        crlf = entry.crlf,
        afterVersion = entry.nextBytes?.let { versionOf(it) } ?: "deleted",
      )
    }
    return changeSet to kept
  }

  // Passes path and window straight to EditHistory.authorOf and returns what it returns.
  fun getVersionText(path: String, windowMs: Long): String? =
    responses.authorOf(path, windowMs)

  // The single place where one text file is written, for save, replace, create, undo, revert and
  // apply. The caller must already hold the lock and have checked expectedVersion.
  private fun applyTextEdit(
    file: WorkspaceFile,
    expectedText: String?,
    expectedVersion: String,
    nextText: String,
    crlf: Boolean,
    author: Author,
    turnId: String?,
    origin: String? = null,
  ): EditResponse {
    // Encodes with the requested line-ending style, so both the version and the comparison below
    // are based on the bytes that would actually be written.
    val encoded = TextCodec.encode(nextText, crlf, file.relativePath)
    val nextVersion = versionOf(encoded.bytes)
    // If the text would not change, nothing is written, journalled or added to history, and
    // onChange is not called; the edit is still recorded with staged set to false.
    if (expectedText == encoded.text) {
      return responses.record(
        path = file.relativePath,
        oldText = expectedText,
        newText = encoded.text,
        crlf = crlf,
        version = nextVersion,
        author = author,
        turnId = turnId,
        created = false,
        staged = false,
      )
    }
    val sid = UUID.randomUUID().toString()
    runJournaled(
      JournalEntry(
        id = sid,
        workspace = file.root.toString(),
        file = file.relativePath,
        actor = author.id,
        turnId = turnId ?: "",
        digest = expectedVersion,
        nextDigest = nextVersion,
        text = expectedText,
        nextText = encoded.text,
        crlf = crlf,
        state = JournalState.INTENDED,
        timestamp = clock(),
      ),
    ) {
      // true only when there was no earlier text, that is, when the file is being created.
      file.writeBytes(encoded.bytes, expectedText == null)
    }
    // Recorded only after the write succeeds; a failed write throws before any record or
    // notification.
    val response = responses.record(
      path = file.relativePath,
      oldText = expectedText,
      newText = encoded.text,
      crlf = crlf,
      version = nextVersion,
      author = author,
      turnId = turnId,
      created = expectedText == null,
      sid = sid,
    )
    // Any failure here is swallowed by recordHistory, so history can never turn a write that
    // landed into an error.
    recordHistory(
      file = file,
      before = HistorySnapshot(expectedVersion, expectedText, crlf),
      after = HistorySnapshot(nextVersion, encoded.text, crlf),
      actor = author,
      origin = origin,
      sid = sid,
      turnId = turnId,
    )
    // Listeners are told last, after the file and every record are up to date.
    onChange(file.relativePath)
    return response
  }

  // Deletes a file through the same journal, record, history and notify steps as applyTextEdit.
  // The caller supplies the text being removed so an undo can write it back.
  private fun deleteFile(
    file: WorkspaceFile,
    expectedText: String,
    expectedVersion: String,
    crlf: Boolean,
    author: Author,
    turnId: String?,
    origin: String? = null,
  ): EditResponse {
    // A fresh id links the journal entry, the edit record and the history entry for this one
    // deletion.
    val sid = UUID.randomUUID().toString()
    runJournaled(
      JournalEntry(
        id = sid,
        workspace = file.root.toString(),
        file = file.relativePath,
        actor = author.id,
        turnId = turnId ?: "",
        digest = expectedVersion,
        nextDigest = "deleted",
        text = expectedText,
        nextText = null,
        crlf = crlf,
        state = JournalState.INTENDED,
        timestamp = clock(),
      ),
    ) {
      file.delete()
    }
    // Recorded with version "deleted", which is what getHistory later expects to find on disk
    // before it re-creates the file.
    val response = responses.record(
      path = file.relativePath,
      oldText = expectedText,
      newText = null,
      crlf = crlf,
      version = "deleted",
      author = author,
      turnId = turnId,
      created = false,
      deleted = true,
      sid = sid,
    )
    recordHistory(
      file = file,
      before = HistorySnapshot(expectedVersion, expectedText, crlf),
      after = HistorySnapshot("deleted", null, crlf),
      actor = author,
      origin = origin,
      sid = sid,
      turnId = turnId,
    )
    onChange(file.relativePath)
    return response
  }

  /** Never lets a bookkeeping failure undo a change that has already landed. */
  private fun recordHistory(
    file: WorkspaceFile,
    before: HistorySnapshot,
    after: HistorySnapshot,
    actor: Author,
    origin: String?,
    sid: String?,
    turnId: String?,
    label: String? = null,
  ) {
    // All failures, including a failing history store, are dropped on purpose.
    runCatching {
      history.record(
        HistoryChange(
          workspace = file.root.toString(),
          file = file.relativePath,
          before = before,
          after = after,
          origin = origin ?: if (actor == Author.USER) "save" else "edit",
          actor = actor.id,
          timestamp = clock(),
          label = label,
          sid = sid,
          turnId = turnId,
        ),
      )
    }
  }

  /**
   * Wraps a write so the change is on record before it lands and settled once it
   * has. A write that is part of no turn is applied without a record.
   */
  private fun runJournaled(entry: JournalEntry, block: () -> Unit) {
    // A write with no turn id is applied without a record, so there is nothing to mark afterwards.
    if (entry.turnId.isEmpty()) {
      block()
      return
    }
    try {
      // The intended change is recorded before the write. If that fails, the write never happens
      // and the caller gets a 503.
      journal.onEntry(entry)
    } catch (e: Exception) {
      throw ApiException(503, "${entry.file} was not changed: the record of the change could not be saved (${e.message}).", "try again; if it keeps failing, check the app's data folder has room.")
    }
    try {
      block()
    } catch (e: Exception) {
      // Marking the entry failed is best effort; the original write error is what gets rethrown.
      runCatching { journal.onState(entry.id, JournalState.FAILED) }
      throw e
    }
    // A failure to mark the entry written is ignored, because the file has already changed.
    runCatching { journal.onState(entry.id, JournalState.WRITTEN) }
  }

  private fun readSnapshot(file: WorkspaceFile): FileState {
    // A missing file yields no bytes, no text and LF.
    val bytes = file.readBytesOrNull()
      ?: return FileState(null, null, false)
    val decoded = TextCodec.decode(bytes, file.relativePath)
    return FileState(bytes, decoded.text, decoded.crlf)
  }

  private fun checkConflict(entry: FileChange, file: WorkspaceFile): FileConflict? {
    // A file that cannot be read or decoded becomes a conflict with that error's message, not an
    // exception.
    val snapshot = try {
      readSnapshot(file)
    } catch (e: ApiException) {
      return FileConflict(path = entry.path, deleted = false, reason = e.message)
    }
    // A file already at the target text is not a conflict, so a change that was already applied
    // counts as done, not as a clash.
    if (snapshot.text == entry.expected || snapshot.text == entry.next) return null
    return when {
      snapshot.text == null -> FileConflict(path = entry.path, deleted = true, reason = "${file.relativePath} was deleted.")
      // Expected missing but found present. Other mismatches are reported as changed.
      entry.expected == null -> FileConflict(path = entry.path, deleted = false, reason = "${file.relativePath} exists.")
      else -> FileConflict(path = entry.path, deleted = false, reason = "${file.relativePath} changed.")
    }
  }

  private fun applyChange(entry: FileChange, file: WorkspaceFile, author: Author, turnId: String?) {
    val snapshot = readSnapshot(file)
    // Returns early when the text is already at the target, matching how checkConflict lets this
    // case through.
    if (snapshot.text == entry.next) return
    val version = snapshot.bytes?.let { versionOf(it) } ?: "deleted"
    val next = entry.next
    // A null next text means the change deletes the file. A missing file gives "" as the expected
    // text.
    if (next == null) {
      deleteFile(
        file = file,
        expectedText = snapshot.text ?: "",
        expectedVersion = version,
        crlf = snapshot.crlf,
        author = author,
        turnId = turnId,
      )
    } else {
      applyTextEdit(
        file = file,
        expectedText = snapshot.text,
        expectedVersion = version,
        nextText = next,
        crlf = snapshot.crlf,
        author = author,
        turnId = turnId,
      )
    }
  }

  // Bytes and text are both null for a missing file, and crlf is then false.
  private class FileState(val bytes: ByteArray?, val text: String?, val crlf: Boolean)
}
