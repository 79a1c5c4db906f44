package com.c0x12c.codewriter

/** One change to a file, as handed to Local History. */
data class HistoryChange(
  val workspace: String,
  val file: String,
  val before: HistorySnapshot,
  val after: HistorySnapshot,
  val origin: String,
  val actor: String,
  val timestamp: Long,
  val label: String?,
  val sid: String?,
  val turnId: String?,
)
