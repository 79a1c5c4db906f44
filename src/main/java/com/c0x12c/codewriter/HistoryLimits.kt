package com.c0x12c.codewriter

/** The limits within which Local History keeps versions. */
data class HistoryLimits(
  val dropAfterDays: Int,
  val maxFileBytes: Long,
  val workspaceSoftCapBytes: Long,
  val workspaceHardCapBytes: Long,
)
