/*
 * Declares the Exposed table for the edit journal, with one row per edit keyed by id, holding its
 * file, author, turn, before and after versions and text, line-ending flag, state, time and
 * sequence.
 */
package app.edit

import org.jetbrains.exposed.v1.core.Table

object EditJournalTable : Table("edit_journal") {
  val id = varchar("id", 40)
  val workspace = varchar("workspace", 1024)
  val file = varchar("file", 1024)
  val author = varchar("author", 20)
  /**
   * Indexed, which speeds up finding a turn's rows by this column.
   */
  val turnId = varchar("turn_id", 80).index()
  val beforeVersion = varchar("before_version", 40)
  val afterVersion = varchar("after_version", 40)
  /**
   * Either text side may be null.
   */
  val beforeText = text("before_text").nullable()
  val afterText = text("after_text").nullable()
  val crlf = bool("crlf")
  val state = varchar("state", 12)
  val at = long("at")
  val seq = long("seq")

  override val primaryKey = PrimaryKey(id)
}
