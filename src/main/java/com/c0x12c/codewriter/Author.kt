package com.c0x12c.codewriter

/** Who made a change; [id] is how records name them. */
enum class Author(val id: String) {
  USER("user"),
  ASSISTANT("assistant"),
}
