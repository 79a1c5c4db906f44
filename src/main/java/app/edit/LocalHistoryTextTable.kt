package app.edit

import org.jetbrains.exposed.v1.core.Table

/** The bytes behind a version, keyed by their hash so the same text is stored once. */
internal object LocalHistoryTextTable : Table("local_history_text") {
  val hash = varchar("hash", 64)
  val bytes = blob("bytes")
  val stored = integer("stored")

  /**
   * This key is what keeps one row per hash; inserting the same hash again fails.
   */
  override val primaryKey = PrimaryKey(hash)
}
