package com.c0x12c.codewriter

/** The lines an edit changed: from [startLine] (1-based), [removed] lines out and [inserted] in. */
data class Region(
  val startLine: Int,
  val removed: Int,
  val inserted: Int,
) {
  companion object {
    /** The region between the lines both sides share at the start and at the end. */
    fun diff(beforeLines: List<String>, afterLines: List<String>): Region {
      val shorter = minOf(beforeLines.size, afterLines.size)
      var prefix = 0
      while (prefix < shorter && beforeLines[prefix] == afterLines[prefix]) prefix++
      var suffix = 0
      while (suffix < shorter - prefix &&
        beforeLines[beforeLines.size - 1 - suffix] == afterLines[afterLines.size - 1 - suffix]
      ) suffix++
      return Region(prefix + 1, beforeLines.size - prefix - suffix, afterLines.size - prefix - suffix)
    }
  }
}
