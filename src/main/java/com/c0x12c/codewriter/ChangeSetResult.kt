package com.c0x12c.codewriter

/** What `apply` did: the paths applied, the conflicts met, and the paths left untouched. */
data class ChangeSetResult(
  val applied: List<String>,
  val conflicts: List<FileConflict>,
  val skipped: List<String>,
)
