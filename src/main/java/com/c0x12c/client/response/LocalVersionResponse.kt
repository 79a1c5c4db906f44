package com.c0x12c.client.response

/** One kept version as listed, without its text. */
data class LocalVersionResponse(
  val id: String,
  val file: String,
  val at: Long,
  val kind: String,
  val label: String?,
  val author: String,
  val editId: String?,
  val turnId: String?,
  val version: String,
  val chars: Int,
  val crlf: Boolean,
)
