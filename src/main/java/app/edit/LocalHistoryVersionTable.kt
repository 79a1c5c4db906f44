package app.edit

import org.jetbrains.exposed.v1.core.Table

/**
 * One row per kept version. The text itself lives in the `local_history_text` row that
 * [textHash] points at.
 */
internal object LocalHistoryVersionTable : Table("local_history_version") {
  val id = varchar("id", 40)
  val workspace = varchar("workspace", 1024)
  val file = varchar("file", 1024)
  val at = long("at")
  val seq = long("seq")
  val kind = varchar("kind", 20)
  val label = varchar("label", 300).nullable()
  val author = varchar("author", 20)
  val agent = varchar("agent", 80).nullable()
  val editId = varchar("edit_id", 40).nullable()
  val turnId = varchar("turn_id", 80).nullable()
  val version = varchar("version", 40)
  /**
   * Nullable, so a version can have no stored text while chars is still required.
   */
  val textHash = varchar("text_hash", 64).nullable()
  val chars = integer("chars")
  val crlf = bool("crlf")

  /**
   * Keyed by id only; workspace and file carry no index here.
   */
  override val primaryKey = PrimaryKey(id)
}
