package burn

import iso.IsoArchive
import java.io.File
import java.io.InputStream

/**
 * The files BurnIso writes: the image's own (archive), or those in folder: the image extracted into
 * the cache (speed mode) or the DOS system files. With split, install.wim is written in parts.
 */
class BurnSource(private val archive: IsoArchive?, private val folder: File?, val split: Boolean) {
    class Entry(val path: String, val isDirectory: Boolean, val size: Long, val open: () -> InputStream)

    /**
     * Every folder and file by its path from the root ("/sources/install.wim"), each folder before
     * its content.
     */
    fun entries(): List<Entry> = if (folder != null) {
        folder.walkTopDown().drop(1).map {
            Entry("/" + it.relativeTo(folder).invariantSeparatorsPath, it.isDirectory, if (it.isDirectory) 0L else it.length()) { it.inputStream() }
        }.toList()
    } else {
        archive!!.getEntries().map { Entry(it.path, it.isDirectory(), it.getSize()) { archive.openStream(it) } }
    }
}
