/*
 * Writes one EditJournalTable row for each journaled write and later rewrites only that row's
 * state, each call in its own transaction on database. onEntry has to run before onState for the
 * same id, because onState only updates a row that already exists and changes nothing when none
 * has that key.
 */
package app.edit

import com.c0x12c.codewriter.JournalEntry
import com.c0x12c.codewriter.JournalState
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.max
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.jetbrains.exposed.v1.jdbc.update

/** The journal of writes, one [EditJournalTable] row per write, kept in [database]. */
class EditJournal(private val database: Database) : JournalListener {
  init {
    // The table exists from construction on, so the first onEntry already finds it.
    transaction(database) { SchemaUtils.create(EditJournalTable) }
  }

  override fun onEntry(entry: JournalEntry) {
    transaction(database) {
      val last = EditJournalTable.seq.max()
      // seq is one past the highest stored, and 1 on an empty table since max then gives null:
      // rows 1 to 3 give 4.
      val seq = (EditJournalTable.select(last).single()[last] ?: 0L) + 1
      EditJournalTable.insert {
        it[id] = entry.id
        it[workspace] = entry.workspace
        it[file] = entry.file
        it[author] = entry.actor
        it[turnId] = entry.turnId
        it[beforeVersion] = entry.digest
        it[afterVersion] = entry.nextDigest
        it[beforeText] = entry.text
        it[afterText] = entry.nextText
        it[crlf] = entry.crlf
        it[state] = entry.state.name
        it[at] = entry.timestamp
        it[EditJournalTable.seq] = seq
      }
    }
  }

  override fun onState(key: String, state: JournalState) {
    transaction(database) {
      EditJournalTable.update({ EditJournalTable.id eq key }) { it[EditJournalTable.state] = state.name }
    }
  }
}
