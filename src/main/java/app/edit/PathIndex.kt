/*
 * Indexes move operations by source and by destination path, then finds the move whose source or
 * destination is the given path or its nearest listed ancestor. rebase maps a path under a move's
 * destination to the same place under its source. findOverlap reports two moves whose paths are
 * equal or nested.
 */
package app.edit

internal class PathIndex(entries: List<FileEntry.MoveOperation>) {
    private val bySource = entries.associateBy { it.from.relativePath }
    private val byDestination = entries.associateBy { it.to.relativePath }
    fun findBySource(path: String): FileEntry.MoveOperation? = ancestorsOf(path).firstNotNullOfOrNull { bySource[it] }
    fun findByDestination(path: String): FileEntry.MoveOperation? = ancestorsOf(path).firstNotNullOfOrNull { byDestination[it] }
    /**
     * Expects path at or under op.to; for example, with to "a/b" and from "x", the path "a/b/c"
     * becomes "x/c".
     */
    fun rebase(path: String, op: FileEntry.MoveOperation): String = op.from.relativePath + path.removePrefix(op.to.relativePath)
    companion object {
        private fun ancestorsOf(path: String): Sequence<String> = generateSequence(path, ::parentPath)
        // "a/b/c" yields "a/b", then "a", then null, which ends the ancestor sequence.
        private fun parentPath(path: String): String? = path.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }
        private fun isUnder(parent: String, path: String): Boolean = path == parent || path.startsWith("$parent/")

        fun findOverlap(entries: List<FileEntry.MoveOperation>): Pair<FileEntry.MoveOperation, FileEntry.MoveOperation>? {
            val events = entries
                .flatMap { listOf(it.from.relativePath to it, it.to.relativePath to it) }
                .sortedWith(PathOrderComparator)
            val stack = ArrayDeque<Pair<String, FileEntry.MoveOperation>>()
            for (event in events) {
                while (stack.isNotEmpty() && !isUnder(stack.last().first, event.first)) stack.removeLast()
                // Every entry left on the stack is this path or one of its ancestors, so an entry
                // from another move means the two overlap.
                stack.asReversed().firstOrNull { it.second !== event.second }?.let { return it.second to event.second }
                stack.addLast(event)
            }
            return null
        }

        private object PathOrderComparator : Comparator<Pair<String, FileEntry.MoveOperation>> {
            override fun compare(a: Pair<String, FileEntry.MoveOperation>, b: Pair<String, FileEntry.MoveOperation>): Int {
                // Mapping '/' to NUL sorts a directory right before its children, for example
                // "a/b" before "a-c", so parents reach the stack first.
                val pathA = a.first.replace('/', '\u0000')
                val pathB = b.first.replace('/', '\u0000')
                return pathA.compareTo(pathB)
            }
        }
    }
}
