package com.c0x12c.codewriter

/** Why a change to [path] could not be applied. */
data class FileConflict(
  val path: String,
  val deleted: Boolean,
  val reason: String,
)
