package com.c0x12c.codewriter

/** One write of a change set, with the text before and after so it can be undone. */
data class KeptWrite(
  val path: String,
  val before: String?,
  val after: String?,
  val crlf: Boolean,
  val afterVersion: String,
)
