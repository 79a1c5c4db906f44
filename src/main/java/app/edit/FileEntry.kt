/*
 * Defines the two kinds of file operation: a move between two workspace files, which records
 * created directories, and a write of text or bytes.
 */
package app.edit

internal sealed interface FileEntry {
    class MoveOperation(val from: WorkspaceFile, val to: WorkspaceFile) : FileEntry {
        var createdDirectories: List<String> = emptyList()
    }
    class WriteOperation(
        val path: WorkspaceFile,
        val text: String?,
        val bytes: ByteArray?,
        val nextText: String?,
        val nextBytes: ByteArray?,
        val crlf: Boolean,
        val sid: String,
    ) : FileEntry
}
