package app.edit

import java.nio.file.Files
import java.nio.file.Path

// Maps a client-supplied path string to a contained [WorkspaceFile], rejecting traversal, symlinks
// that escape the folder, and edits under version-control directories.
internal class FileResolver(
    private val rootProvider: () -> Path?,
) {
    fun resolveFile(path: String, allowFolder: Boolean = false): WorkspaceFile {
        val root = rootProvider() ?: throw ApiException(404, "No folder is open.")
        // Real path of the folder; targets are resolved and checked against it.
        val canonicalRoot = root.toRealPath()
        // For example, " .\src\a.kt " becomes "src/a.kt". Only one leading "./" is removed.
        val clean = path.trim().replace('\\', '/').removePrefix("./")
        if (clean.isEmpty()) throw ApiException(400, "A file path is required.")

        val requestedPath = Path.of(clean)
        val absoluteTarget = if (requestedPath.isAbsolute) {
            // An absolute path inside the folder is accepted; anything outside is left for the
            // containment check below to reject.
            val target = requestedPath.normalize()
            // Absolute paths given against the folder's unresolved location, such as through a
            // symlinked root, are mapped onto the real root.
            val rootPath = root.toAbsolutePath().normalize()
            if (target.startsWith(rootPath)) {
                canonicalRoot.resolve(rootPath.relativize(target)).normalize()
            } else {
                target
            }
        } else {
            canonicalRoot.resolve(clean).normalize()
        }

        val escapesFolderMessage = "$path is outside the open folder."
        // Rejects the folder itself as well as ".." paths that normalize outside it.
        if (!absoluteTarget.startsWith(canonicalRoot) || absoluteTarget == canonicalRoot) {
            throw ApiException(403, escapesFolderMessage, fix = "use a path inside the folder, as search_code and list_files show it.")
        }

        val relative = canonicalRoot.relativize(absoluteTarget)
        // Checks every segment, so "sub/.git/config" is rejected too.
        relative.firstOrNull { it.toString() in VCS_DIRECTORY_NAMES }?.let { ignoredDirectory ->
            throw ApiException(403, "Files under $ignoredDirectory are not edited.")
        }

        // Resolves the nearest existing ancestor through symlinks. This catches a linked directory
        // inside the folder that points outside it.
        val canonicalExistingAncestor = generateSequence(absoluteTarget) { it.parent }
            .firstOrNull { Files.exists(it) }
            ?.toRealPath()
            ?: throw ApiException(403, escapesFolderMessage)
        if (!canonicalExistingAncestor.startsWith(canonicalRoot)) {
            throw ApiException(403, escapesFolderMessage)
        }
        if (!allowFolder && Files.isDirectory(absoluteTarget)) {
            throw ApiException(400, "$path is a folder.")
        }

        // Keeps the unresolved path, so a symlink in the last segment stays a link here.
        return WorkspaceFile(absoluteTarget, relative.joinToString("/"), canonicalRoot)
    }

    companion object {
        // Version-control directories whose files are never edited.
        val VCS_DIRECTORY_NAMES = setOf(".git", ".hg", ".svn")
    }
}
