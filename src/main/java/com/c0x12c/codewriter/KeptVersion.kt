package com.c0x12c.codewriter

/** A version kept by Local History, with the file as it was. */
data class KeptVersion(
  val id: String,
  val workspace: String,
  val file: String,
  val snapshot: HistorySnapshot,
)
