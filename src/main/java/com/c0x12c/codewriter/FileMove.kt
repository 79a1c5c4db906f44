package com.c0x12c.codewriter

/** A file or folder moved from one path to another. */
data class FileMove(
  val from: String,
  val to: String,
)
