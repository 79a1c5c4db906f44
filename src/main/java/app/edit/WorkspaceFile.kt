/*
 * Wraps one path inside the open folder and reads, writes, moves, lists and deletes it, turning
 * failures into ApiException with HTTP-style status codes. Every path it reports is relative to
 * root and joined with "/". moveTo returns the parent directories it had to create, shallowest
 * first, in the shape removeEmptyDirectories accepts. Writes go to a temporary file in the
 * destination directory, which is then moved over the destination.
 */
package app.edit

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.isRegularFile

internal class WorkspaceFile(
    private val filePath: Path,
    val relativePath: String,
    val root: Path,
) {
    fun exists(): Boolean =
        Files.exists(filePath)

    fun isRegularFile(): Boolean =
        Files.isRegularFile(filePath)

    /**
     * NOFOLLOW_LINKS means a symlink to a directory is not treated as a directory, so listFiles
     * reports the link as one path instead of walking into it.
     */
    fun isDirectory(): Boolean =
        Files.isDirectory(filePath, LinkOption.NOFOLLOW_LINKS)

    fun startsWith(other: WorkspaceFile): Boolean =
        filePath.startsWith(other.filePath)

    // Moves the file to [target] and reports which parent directories are newly created.
    fun moveTo(target: WorkspaceFile): List<String> {
        // NOFOLLOW_LINKS makes a dangling symlink at the target count as existing, so it is not
        // overwritten.
        if (Files.exists(target.filePath, LinkOption.NOFOLLOW_LINKS)) {
            throw ApiException(409, "${target.relativePath} already exists.")
        }

        val createdDirectories = mutableListOf<Path>()
        // Walks up from the target's parent until an existing directory is found. Inserting at
        // index 0 keeps the list shallowest first: for a/b/c.txt with only the root present, it
        // becomes [a, a/b].
        var missingDirectory = target.filePath.parent
        while (missingDirectory != null && !Files.exists(missingDirectory)) {
            createdDirectories.add(0, missingDirectory)
            missingDirectory = missingDirectory.parent
        }

        try {
            Files.createDirectories(target.filePath.parent)
            try {
                Files.move(filePath, target.filePath, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(filePath, target.filePath)
            }
        } catch (error: ApiException) {
            throw error
        } catch (error: Exception) {
            // Removes the created directories deepest first so that each parent is empty when its
            // turn comes. Failures are swallowed so the original error is reported.
            createdDirectories.asReversed().forEach { directory ->
                runCatching { Files.deleteIfExists(directory) }
            }
            throw ApiException(500, "$relativePath could not be moved to ${target.relativePath}: ${error.message}")
        }

        return createdDirectories.map { directory ->
            root.relativize(directory).joinToString("/")
        }
    }

    fun listFiles(): List<String> {
        // A file or symlink lists as just its own path.
        if (!isDirectory()) return listOf(relativePath)
        return Files.walk(filePath).use { paths ->
            paths
                .filter { it.isRegularFile() }
                .map { root.relativize(it).joinToString("/") }
                .toList()
        }
    }

    fun removeEmptyDirectories(directories: List<String>) {
        // Reversing deletes deepest first, so a parent emptied by deleting its child is removed
        // too. Missing, non-empty or unreadable directories are skipped.
        directories.asReversed().forEach { directory ->
            val path = root.resolve(directory)
            runCatching {
                Files.newDirectoryStream(path).use { children ->
                    if (!children.iterator().hasNext()) {
                        Files.delete(path)
                    }
                }
            }
        }
    }

    fun readBytesOrNull(): ByteArray? =
        if (isRegularFile()) {
            readBytes()
        } else {
            null
        }

    fun readBytes(): ByteArray {
        // The limit is 2,000,000 bytes, not 2 MiB.
        if (Files.size(filePath) > 2_000_000L) {
            throw ApiException(413, "$relativePath is larger than 2 MB.")
        }
        return Files.readAllBytes(filePath)
    }

    fun delete() {
        Files.delete(filePath)
    }

    // A symlink is written through its resolved target, so the link itself is never replaced.
    // Only the permission bits are carried over, not the file's owner or group.
    fun writeBytes(bytes: ByteArray, newFile: Boolean) {
        val destination = if (Files.isSymbolicLink(filePath)) filePath.toRealPath() else filePath
        val temporaryFile = try {
            Files.createDirectories(destination.parent)
            // The temporary file sits next to the destination, so the final atomic move stays
            // within one directory.
            Files.createTempFile(destination.parent, ".${destination.fileName}.", ".ems-tmp")
        } catch (error: Exception) {
            throw ApiException(500, "$relativePath could not be written: ${error.message}")
        }
        try {
            Files.write(temporaryFile, bytes)
            // New files get rw-r--r--, and existing files keep their bits. On a file system
            // without POSIX attributes this yields null, and the temporary file keeps its default
            // permissions.
            val permissions = runCatching {
                if (newFile) {
                    PosixFilePermissions.fromString("rw-r--r--")
                } else {
                    Files.getPosixFilePermissions(destination)
                }
            }.getOrNull()
            permissions?.let { runCatching { Files.setPosixFilePermissions(temporaryFile, it) } }
            Files.move(
                temporaryFile,
                destination,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (error: Exception) {
            // Removes the partly written temporary file before reporting the error.
            Files.deleteIfExists(temporaryFile)
            throw ApiException(500, "$relativePath could not be written: ${error.message}")
        }
    }
}
