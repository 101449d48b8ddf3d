package iso

import com.torbera.sevenzipjbinding.IInArchive
import java.io.InputStream

/**
 * The ISO 9660 directory tree of an image, read from [descriptor]: the Joliet supplementary
 * descriptor when the image has one ([joliet] true, UCS-2 names), else the primary one.
 * [udf] only tells getArchive() what to report.
 *
 * Paths are absolute ("/sources/install.wim"). A file over 4 GiB is stored as several extents
 * (records with flag bit 7 set, then a last one without): its size and bytes are their sum.
 */
class IsoArchive(private val file: IsoFile, descriptor: ByteArray, private val joliet: Boolean, private val udf: Boolean) {

    class Entry(val path: String, private val directory: Boolean, internal val extents: List<Extent>) {
        fun isDirectory(): Boolean = directory
        fun getSize(): Long = extents.sumOf { it.length }
    }

    /** A run of a file's bytes: where it starts in the image and how long it is. */
    class Extent(val offset: Long, val length: Long)

    private val blockSize = u16(descriptor, 128)
    private var entries: List<Entry> = ArrayList<Entry>().also {
        // The root directory's record sits at offset 156 of the volume descriptor
        readDirectory(u32(descriptor, 156 + 2) * blockSize, u32(descriptor, 156 + 10), "", it)
    }

    fun getEntries(): List<Entry> = entries

    /** The entry at [path], ignoring case; the path starts with "/". */
    fun findEntry(path: String): Entry? = entries.firstOrNull { it.path.equals(path, ignoreCase = true) }

    fun getArchive(): IInArchive = IInArchive { if (udf) "UDF" else "ISO" }

    /** Drops the tree. The file stays open: later jobs read it. */
    fun release() {
        entries = emptyList()
    }

    /** The file's bytes, extent after extent. */
    fun openStream(entry: Entry): InputStream = object : InputStream() {
        private var index = 0
        private var done = 0L // bytes already read from extents[index]

        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) == 1) b[0].toInt() and 0xFF else -1
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (index < entry.extents.size && done == entry.extents[index].length) {
                index++
                done = 0
            }
            if (index == entry.extents.size) return -1
            if (len == 0) return 0
            val extent = entry.extents[index]
            val n = file.readAt(extent.offset + done, b, off, minOf(len.toLong(), extent.length - done).toInt())
            if (n > 0) done += n
            return n
        }

        // Skips without reading, so the end of a large file (a WIM's XML) is reached at once
        override fun skip(n: Long): Long {
            var left = n
            while (left > 0 && index < entry.extents.size) {
                val step = minOf(left, entry.extents[index].length - done)
                done += step
                left -= step
                if (done == entry.extents[index].length) {
                    index++
                    done = 0
                }
            }
            return n - left
        }
    }

    private fun readDirectory(offset: Long, length: Long, parent: String, out: MutableList<Entry>) {
        val data = ByteArray(length.toInt())
        file.readAt(offset, data, 0, data.size)
        var extents = ArrayList<Extent>()
        var pos = 0
        while (pos < data.size) {
            val len = data[pos].toInt() and 0xFF
            if (len == 0) {
                // Records never cross a 2048-byte sector: the rest of this one is padding
                pos = (pos / 2048 + 1) * 2048
                continue
            }
            val record = pos
            pos += len
            val flags = data[record + 25].toInt()
            val nameLength = data[record + 32].toInt() and 0xFF
            // "." and ".." are the one-byte names 0 and 1
            if (nameLength == 1 && data[record + 33] <= 1) continue
            extents.add(Extent(u32(data, record + 2) * blockSize, u32(data, record + 10)))
            if (flags and 0x80 != 0) continue // more extents of this file follow
            val path = parent + "/" + name(data, record + 33, nameLength)
            val entry = Entry(path, flags and 2 != 0, extents)
            out.add(entry)
            extents = ArrayList()
            if (entry.isDirectory()) readDirectory(entry.extents[0].offset, entry.extents[0].length, path, out)
        }
    }

    // "README.TXT;1" -> "README.TXT", "NOEXT.;1" -> "NOEXT"
    private fun name(data: ByteArray, offset: Int, length: Int): String {
        return if (joliet) {
            String(data, offset, length, Charsets.UTF_16BE).substringBefore(';')
        } else {
            String(data, offset, length, Charsets.ISO_8859_1).substringBefore(';').removeSuffix(".")
        }
    }
}

// Little-endian fields (ISO 9660 stores both-endian numbers little-endian first)
internal fun u16(b: ByteArray, i: Int): Int = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

internal fun u32(b: ByteArray, i: Int): Long = u16(b, i).toLong() or (u16(b, i + 2).toLong() shl 16)
