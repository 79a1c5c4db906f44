package app.edit

/**
 * The batches of changes the app has run, oldest first, so one can be looked up by id and undone.
 * Once the size or count limit is passed, the oldest drop out and can no longer be undone.
 */
class ChangeHistory(
  private val maxBytes: Long,
) {
  private val changes = ArrayDeque<Change>()
  private var totalBytes = 0L

  /** Snapshot of [changes], replaced after every add. */
  @Volatile
  private var published: List<Change> = emptyList()

  internal fun add(change: Change) {
    changes.addLast(change)
    totalBytes += change.byteSize()
    // Drop the oldest first until both limits hold, but always keep the newest batch, so one batch
    // larger than maxBytes stays undoable.
    while ((totalBytes > maxBytes || changes.size > MAX_CHANGES) && changes.size > 1) {
      totalBytes -= changes.removeFirst().byteSize()
    }
    published = changes.toList()
  }

  /** Resolve a batch by id, or fail with a status, a reason and, where there is one, a next step. */
  internal fun findChange(id: String): Change {
    // Reads the live deque, not the published snapshot; if an id repeats, the newest match wins.
    val change = changes.lastOrNull { it.changeSet.id == id }
      ?: throw ApiException(
        status = 404,
        reason = "That change is no longer kept.",
        fix = "changes are kept while the app runs.",
      )
    if (change.changeSet.undone) throw ApiException(status = 409, reason = "That change was already undone.")
    return change
  }

  companion object {
    /** Most batches the history keeps, whatever their size. */
    private const val MAX_CHANGES = 100
  }
}
