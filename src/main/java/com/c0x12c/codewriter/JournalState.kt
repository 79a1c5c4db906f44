package com.c0x12c.codewriter

/** Where a journaled write stands. */
enum class JournalState {
  INTENDED,
  WRITTEN,
  FAILED,
}
