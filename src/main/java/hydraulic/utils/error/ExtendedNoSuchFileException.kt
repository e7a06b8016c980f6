package hydraulic.utils.error

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.editDistance
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.relativeTo
import kotlin.io.path.relativeToOrNull
import kotlin.jvm.JvmStatic

private val defaultFSRootDirs = FileSystems.getDefault().rootDirectories.toSet().filter(Files::isDirectory)

/**
 * A [NoSuchFileException] whose message can include the contents of the nearest existing parent directory,
 * and which can suggest a similar file name.
 */
class ExtendedNoSuchFileException(
    path: Path, // path could be relative, such as `file.md`
    val requiredBecause: String?,
) : NoSuchFileException(path.toString()) {

    // resolve in order to simplify processing
    val path: Path = path.toAbsolutePath().normalize()

    // Walks up from the missing path's parent to the first ancestor that is a directory, so it can
    // be listed; if none is, the path itself is used.
    val nearestParent: Path = generateSequence(this.path.parent) { it.parent }
        .firstOrNull { it.isDirectory() } ?: this.path
    // Sorted so the listing and the tie-break in getMostSimilarFileName are stable across file
    // systems.
    val contentsOfNearestParent: List<Path> = nearestParent.listDirectoryEntries().sorted()

    val messagePlusJustification: String = if (requiredBecause != null) {
        "${super.message}, required because ${requiredBecause.replaceFirstChar { it.lowercase() }}"
    } else super.message!!

    // Directories under which the nearest parent's contents may be listed; defaults to the file system roots
    var parentsInWhichContentsLoggingIsOK: Set<Path>? = null

    // The listing is added only when the nearest parent lies under an allowed directory, so
    // contents elsewhere stay out of logs.
    override val message get() =
        if (!isOKToLogContents()) {
            messagePlusJustification
        } else {
            "${messagePlusJustification}\n" +
                "Contents of ${getDescriptionOfRelativePath()}:\n" +
                contentsOfNearestParent.bulletedList { it.name }
        }

    // The path is relative from the missing file to the parent, so a direct parent yields "..",
    // shown as "containing directory"; a grandparent yields "../..".
    fun getDescriptionOfRelativePath() =
        nearestParent.relativeTo(path).toString().let { if(it == "..") "containing directory" else it }

    fun isOKToLogContents(): Boolean {
        val list = parentsInWhichContentsLoggingIsOK ?: defaultFSRootDirs
        assert(list.all { it.notExists() || it.isDirectory() })
        // A parent on another file system, or one that relativizes upward with "..", is not
        // counted as containing nearestParent.
        return list.any { parent ->
            parent.fileSystem == nearestParent.fileSystem &&
                nearestParent.relativeToOrNull(parent)?.startsWith("..") == false
        }
    }

    // Compares only file names, not full paths; returns null when the directory is empty.
    fun getMostSimilarFileName(): String? =
        contentsOfNearestParent
            .minByOrNull { it.name.editDistance(path.name) }
            ?.relativeTo(nearestParent)?.toString()

    companion object {

        /**
         * @throws ExtendedNoSuchFileException
         */
        @JvmStatic
        fun assert_(path: Path, requiredBecause: String?) = path.also {
            // Relative paths are checked against the working directory; the constructor makes them
            // absolute only for the message.
            if (path.notExists())
                throw ExtendedNoSuchFileException(path, requiredBecause)
        }
    }
}
