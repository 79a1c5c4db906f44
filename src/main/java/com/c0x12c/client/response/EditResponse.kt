package com.c0x12c.client.response

/**
 * One recorded edit: the changed region, who made it, and the file's [version] after it
 * ("deleted" when the edit left no file).
 */
data class EditResponse(
  val id: String,
  val file: String,
  val author: String,
  val agent: String?,
  val created: Boolean,
  val version: String,
  val line: Int,
  val removed: Int,
  val inserted: Int,
  val at: Long,
  val deleted: Boolean,
  val changeSetId: String?,
  val undone: Boolean = false,
)
