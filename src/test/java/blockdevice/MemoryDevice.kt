/*
 * A drive held in RAM for tests: sector lba maps to byte lba * 512 of bytes, which tests also read
 * and fill directly.
 */
package blockdevice

/** A drive in memory, 512-byte sectors. */
class MemoryDevice(sectors: Int) : BlockDevice() {
    val bytes = ByteArray(sectors * 512)
    override val blocks = sectors.toLong()
    override fun getSectorSize() = 512
    override fun readBlocks(lba: Long, buf: ByteArray, off: Int, len: Int) {
        bytes.copyInto(buf, off, (lba * 512).toInt(), (lba * 512).toInt() + len)
    }
    override fun writeBlocks(lba: Long, buf: ByteArray, off: Int, len: Int) {
        buf.copyInto(bytes, (lba * 512).toInt(), off, off + len)
    }
}
