package app.edit

import com.c0x12c.client.response.EditDetailResponse
import com.c0x12c.client.response.EditResponse
import com.c0x12c.codewriter.Author
import com.c0x12c.codewriter.Region
import java.util.UUID

/**
 * Edits made while the app runs, with what each one replaced so undo can restore it.
 * Retention is bounded two ways: by byte size of the changed text, and by a hard cap on how
 * many edits are kept. Entries beyond either bound are dropped, which is why the list this
 * exposes is not the full history of the running process.
 */
class EditHistory(
  private val maxBytes: Long,
  private val clock: () -> Long,
) {
  /** One recorded edit plus what is needed to undo it. */
  class Entry(
    response: EditResponse,
    val beforeText: String?,
    val afterText: String?,
    val isCrlf: Boolean,
  ) {
    /**
     * Volatile because markUndone swaps in a new response that readers of the published snapshot
     * may see from another thread.
     */
    @Volatile
    var response: EditResponse = response
      private set

    /** Mark this edit as undone. The entry stays so it can be reported back. */
    fun markUndone() {
      response = response.copy(undone = true)
    }
  }

  private val entries = ArrayDeque<Entry>()
  private var totalBytes = 0L

  /** Snapshot of [entries] for readers, replaced after every kept edit. */
  @Volatile
  private var published: List<Entry> = emptyList()

  /** Resolve an edit by id, or fail with a status, a reason and, where there is one, a next step. */
  fun findEntry(id: String): Entry {
    // Reads the live deque; getDetail, authorOf and recent read published instead. If an id
    // repeats, the newest match wins.
    val entry = entries.lastOrNull { it.response.id == id }
      ?: throw ApiException(
        status = 404,
        reason = "That edit is no longer kept.",
        fix = "edits are kept while the app runs.",
      )
    if (entry.response.undone) throw ApiException(status = 409, reason = "That edit was already undone.")
    return entry
  }

  /** The full text before and after an edit; a side that was not kept is empty. */
  fun getDetail(id: String): EditDetailResponse {
    val entry = published.lastOrNull { it.response.id == id }
      ?: throw ApiException(status = 404, reason = "That edit is no longer kept.")
    return EditDetailResponse(
      edit = entry.response,
      before = entry.beforeText.orEmpty(),
      after = entry.afterText.orEmpty(),
    )
  }

  /** The most recent author of [file] within [windowMs], or null if nothing recent. */
  fun authorOf(file: String, windowMs: Long): String? {
    // For example, clock 10_000 and windowMs 3_000 give cutoff 7_000, and an edit at exactly 7_000
    // still counts.
    val cutoff = clock() - windowMs
    return published.lastOrNull { it.response.file == file && it.response.at >= cutoff }?.response?.author
  }

  /** The most recent [limit] edits across all files, newest first. */
  fun recent(limit: Int): List<EditResponse> =
    published
      .asReversed()
      .take(limit.coerceIn(1, MAX_ENTRIES))
      .map { it.response }

  /** Record an edit. When [staged] is false the edit is only described, not kept for undo. */
  fun record(
    path: String,
    oldText: String?,
    newText: String?,
    crlf: Boolean,
    version: String,
    author: Author,
    turnId: String?,
    created: Boolean,
    deleted: Boolean = false,
    staged: Boolean = true,
    sid: String = UUID.randomUUID().toString(),
    changeSetId: String? = null,
  ): EditResponse {
    // A null side splits to no lines, while an empty string splits to one empty line.
    val beforeLines = oldText?.split('\n') ?: emptyList()
    val afterLines = newText?.split('\n') ?: emptyList()
    val region = Region.diff(beforeLines, afterLines)
    val response =
      EditResponse(
        id = sid,
        file = path,
        author = author.id,
        agent = turnId,
        created = created,
        version = version,
        line = region.startLine,
        removed = region.removed,
        inserted = region.inserted,
        at = clock(),
        deleted = deleted,
        changeSetId = changeSetId,
      )
    // With staged false the response is still returned, but findEntry, getDetail and recent never
    // see it.
    if (staged) {
      entries.addLast(Entry(response, oldText, newText, crlf))
      // Counts UTF-16 chars, not encoded bytes; the same sum is subtracted on drop, so totalBytes
      // stays exact.
      totalBytes += (oldText?.length ?: 0) + (newText?.length ?: 0)
      // Keep at least one entry so a single large edit is still undoable.
      while ((totalBytes > maxBytes || entries.size > MAX_ENTRIES) && entries.size > 1) {
        val dropped = entries.removeFirst()
        totalBytes -= (dropped.beforeText?.length ?: 0) + (dropped.afterText?.length ?: 0)
      }
      // A fresh copy, so readers iterate a stable list while the deque keeps changing.
      published = entries.toList()
    }
    return response
  }

  companion object {
    /** Most edits kept regardless of their size. */
    private const val MAX_ENTRIES = 500
  }
}
