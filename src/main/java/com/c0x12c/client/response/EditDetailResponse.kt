package com.c0x12c.client.response

/** An edit with the full text before and after it. */
data class EditDetailResponse(
  val edit: EditResponse,
  val before: String,
  val after: String,
)
