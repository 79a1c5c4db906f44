package com.c0x12c.codewriter

/** A change to one file: the text it should hold now ([expected], null for none) and [next] (null to delete). */
data class FileChange(
  val path: String,
  val expected: String?,
  val next: String?,
)
