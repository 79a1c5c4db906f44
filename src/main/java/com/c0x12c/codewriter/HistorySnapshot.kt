package com.c0x12c.codewriter

/** A file at one version; [text] is null when there was no file. */
data class HistorySnapshot(
  val version: String,
  val text: String?,
  val crlf: Boolean,
)
