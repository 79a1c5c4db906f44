package com.c0x12c.codewriter

/** One write put on record before it lands: the file's version and text before and after. */
data class JournalEntry(
  val id: String,
  val workspace: String,
  val file: String,
  val actor: String,
  val turnId: String,
  val digest: String,
  val nextDigest: String,
  val text: String?,
  val nextText: String?,
  val crlf: Boolean,
  val state: JournalState,
  val timestamp: Long,
)
