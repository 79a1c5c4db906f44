package com.c0x12c.client.response

/** The text of one kept version; null when the file did not exist at that version. */
data class LocalVersionTextResponse(
  val id: String,
  val file: String,
  val text: String?,
)
