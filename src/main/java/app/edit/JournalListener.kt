package app.edit

import com.c0x12c.codewriter.JournalEntry
import com.c0x12c.codewriter.JournalState

/** Receives each journal row as it is written, and the state each turn ends in. */
interface JournalListener {
  /** Called once per journal row written. */
  fun onEntry(entry: JournalEntry)

  /** Called when the turn under journal key [key] reaches [state]. */
  fun onState(key: String, state: JournalState)

  /** Holds [DEFAULT], a listener that ignores everything. */
  companion object {
    // One shared instance for when no listener is wired, so callers need no null checks.
    val DEFAULT: JournalListener =
      object : JournalListener {
        override fun onEntry(entry: JournalEntry) {}

        override fun onState(key: String, state: JournalState) {}
      }
  }
}
