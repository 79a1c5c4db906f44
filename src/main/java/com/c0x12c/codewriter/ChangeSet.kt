package com.c0x12c.codewriter

import com.c0x12c.client.response.EditResponse

/** A named batch of moves and writes made as one; [id] is empty for a batch that is not kept. */
data class ChangeSet(
  val id: String,
  val title: String,
  val actor: String,
  val turnId: String?,
  val moves: List<FileMove>,
  val writes: List<EditResponse>,
  val timestamp: Long,
  val undone: Boolean = false,
)
