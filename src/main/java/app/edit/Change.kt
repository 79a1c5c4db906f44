package app.edit

import com.c0x12c.codewriter.ChangeSet
import com.c0x12c.codewriter.KeptWrite

/**
 * One batch of writes run as a single operation: its [ChangeSet], the text each write held
 * before and after, and the folders its moves created.
 * [changeSet] is [Volatile] because it is replaced when the batch is undone and may be read
 * from another thread.
 */
internal class Change(
  changeSet: ChangeSet,
  val writes: List<KeptWrite>,
  val createdDirectories: List<String>,
) {
  @Volatile
  var changeSet: ChangeSet = changeSet
    private set

  /** Replace the snapshot, as when the batch is undone. */
  fun markUndone(snapshot: ChangeSet) {
    changeSet = snapshot
  }

  /** Bytes of text this change pins while it is kept. */
  fun byteSize(): Long {
    var total = 0L
    for (write in writes) {
      // Widened to Long per write so the sum over many writes cannot overflow Int; a null side
      // counts as zero.
      total += (write.before?.length ?: 0).toLong() + (write.after?.length ?: 0).toLong()
    }
    return total
  }
}
