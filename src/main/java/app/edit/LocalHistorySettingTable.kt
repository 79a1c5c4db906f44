package app.edit

import org.jetbrains.exposed.v1.core.Table

/** Named retention settings for the local history. */
internal object LocalHistorySettingTable : Table("local_history_setting") {
  val name = varchar("name", 40)
  val value = long("value")

  /**
   * Keyed by name, so each setting has at most one row.
   */
  override val primaryKey = PrimaryKey(name)
}
