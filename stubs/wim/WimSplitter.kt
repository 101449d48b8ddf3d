// STAND-IN for a WIM splitter (wimlib's split, which writes each part as a WIM of its own with
// its header and tables). This one only cuts install.wim's bytes into consecutive ranges: the parts
// get the names and sizes Windows Setup expects, but Setup cannot read them.
package wim

import java.io.InputStream

object WimSplitter {
    /** The largest part: under FAT32's 4 GiB file size limit. */
    const val PART_SIZE = 4000L * 1024 * 1024

    /** Hands write each part of the length bytes of input: install.swm, install2.swm... */
    fun split(input: InputStream, length: Long, write: (name: String, part: InputStream, size: Long) -> Unit) {
        var index = 1
        var left = length
        while (left > 0) {
            val size = minOf(PART_SIZE, left)
            var partLeft = size
            val part = object : InputStream() {
                override fun read(): Int = if (partLeft-- > 0) input.read() else -1

                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    if (partLeft <= 0) return -1
                    val n = input.read(b, off, minOf(len.toLong(), partLeft).toInt())
                    if (n > 0) partLeft -= n
                    return n
                }
            }
            write(if (index == 1) "install.swm" else "install$index.swm", part, size)
            left -= size
            index++
        }
    }
}
