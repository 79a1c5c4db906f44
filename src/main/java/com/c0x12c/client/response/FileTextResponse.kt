package com.c0x12c.client.response

/** A file's text with its version and line endings ("lf" or "crlf"). */
data class FileTextResponse(
  val file: String,
  val content: String,
  val version: String,
  val encoding: String,
)
