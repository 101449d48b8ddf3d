package blockdevice

/**
 * A drive (or a window onto one) addressed in sectors. Subclasses move whole sectors; the byte
 * helpers below read or rewrite the sectors a byte range touches.
 */
abstract class BlockDevice {
    /** Number of sectors. */
    abstract val blocks: Long

    abstract fun getSectorSize(): Int

    fun getSectorCount(): Long = blocks

    /** Reads len bytes (a multiple of the sector size) from sector lba into buf at off. */
    abstract fun readBlocks(lba: Long, buf: ByteArray, off: Int, len: Int)

    /** Writes len bytes (a multiple of the sector size) from buf at off to sector lba. */
    abstract fun writeBlocks(lba: Long, buf: ByteArray, off: Int, len: Int)

    fun read(offset: Long, buf: ByteArray, off: Int, len: Int) {
        if (len == 0) return
        val size = getSectorSize()
        val first = offset / size
        val sectors = ByteArray(((offset + len - 1) / size - first + 1).toInt() * size)
        readBlocks(first, sectors, 0, sectors.size)
        System.arraycopy(sectors, (offset - first * size).toInt(), buf, off, len)
    }

    /** Writes bytes at a byte offset; sectors only partly covered are read first and kept. */
    fun write(offset: Long, bytes: ByteArray) {
        if (bytes.isEmpty()) return
        val size = getSectorSize()
        if (offset % size == 0L && bytes.size % size == 0) {
            writeBlocks(offset / size, bytes, 0, bytes.size)
            return
        }
        val first = offset / size
        val sectors = ByteArray(((offset + bytes.size - 1) / size - first + 1).toInt() * size)
        readBlocks(first, sectors, 0, sectors.size)
        System.arraycopy(bytes, 0, sectors, (offset - first * size).toInt(), bytes.size)
        writeBlocks(first, sectors, 0, sectors.size)
    }

    /** True when the device holds bytes[off, off + len) at the byte offset. */
    fun matches(offset: Long, bytes: ByteArray, off: Int, len: Int): Boolean {
        val found = ByteArray(len)
        read(offset, found, 0, len)
        return found.contentEquals(bytes.copyOfRange(off, off + len))
    }

    open fun flush() {}

    open fun close() {}
}
