package app.edit

sealed interface FileEntry {
    /**
     * findOverlap tells moves apart by reference, so each move needs its own instance.
     */
    class MoveOperation(val from: WorkspaceFile, val to: WorkspaceFile) : FileEntry {
        var names: List<String> = emptyList()
    }
    class WriteOperation(
        val path: WorkspaceFile,
        val text: String?,
        val bytes: ByteArray?,
        val encoding: String?,
        val digest: ByteArray?,
        val binary: Boolean,
        val label: String,
    ) : FileEntry
}
