package com.c0x12c.client.response

/** The limits Local History runs with, and what it holds. */
data class LocalHistorySettingsResponse(
  val dropAfterDays: Int,
  val maxFileBytes: Long,
  val workspaceSoftCapBytes: Long,
  val workspaceHardCapBytes: Long,
  val usedBytes: Long,
  val versions: Int,
)
