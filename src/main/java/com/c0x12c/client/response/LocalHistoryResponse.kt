package com.c0x12c.client.response

/** The versions kept for [file], or for the whole workspace, newest first. */
data class LocalHistoryResponse(
  val file: String,
  val workspaceWide: Boolean,
  val versions: List<LocalVersionResponse>,
)
