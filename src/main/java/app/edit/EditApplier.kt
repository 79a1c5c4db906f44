package app.edit

object EditApplier {
    /**
     * Matches optional indentation, digits, a space, '|' and one optional space, for example "  12
     * | ".
     */
    private val lineNumberPattern = Regex("""^\s*\d+ \| ?""")

    fun replaceText(text: String, oldText: String, newText: String, replaceAll: Boolean, label: String): String {
        var old = oldText.replace("\r\n", "\n")
        var new = newText.replace("\r\n", "\n")
        if (old.isEmpty()) throw ApiException(400, "old_text is empty.", "to add code, put the line it goes after in old_text, and that line plus the new code in new_text.")
        var count = count(text, old)
        // If old_text is not found and starts with a line-number prefix, retry without the prefixes;
        // the stripped form is only used when it is not empty and actually occurs in the text.
        if (count == 0 && lineNumberPattern.containsMatchIn(old.lines().first())) {
            val withoutPrefix = stripLineNumbers(old)
            if (withoutPrefix.isNotEmpty() && count(text, withoutPrefix) > 0) {
                old = withoutPrefix
                // new_text is stripped as well, so both texts stay in the same unprefixed form.
                new = stripLineNumbers(new)
                count = count(text, old)
            }
        }
        // This runs after stripping, so texts that differ only in line numbers count as the same.
        // It also fires before the not-found error.
        if (old == new) throw ApiException(400, "old_text and new_text are the same.", "change something in new_text, or leave the file alone.")
        if (count == 0) throw ApiException(409, "old_text is not in $label.", "read the lines again and copy them exactly, spaces and tabs included, without line numbers. The file may have changed since you read it.")
        if (count > 1 && !replaceAll) throw ApiException(409, "old_text appears $count times in $label.", "add lines around it so it appears once, or set replace_all to change every one.")
        return if (replaceAll) text.replace(old, new) else text.replaceFirst(old, new)
    }

    /**
     * Counts matches without overlap, as replace does: "aa" occurs once in "aaa".
     */
    private fun count(text: String, needle: String): Int {
        var count = 0
        var index = text.indexOf(needle)
        while (index >= 0) {
            count += 1
            index = text.indexOf(needle, index + needle.length)
        }
        return count
    }

    // Removes a leading "N | " line-number prefix from each line and keeps the rest of the line as is.
    private fun stripLineNumbers(text: String): String = text.lines().joinToString("\n", transform = ::stripLineNumber)
    private fun stripLineNumber(line: String): String = lineNumberPattern.find(line)?.let { line.substring(it.range.last + 1) } ?: line
}
