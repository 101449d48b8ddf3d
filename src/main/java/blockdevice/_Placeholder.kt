// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package blockdevice

abstract class BlockDevice {
    abstract val blocks: Long
    abstract fun getSectorSize(): Int
    fun getSectorCount(): Long = blocks
    abstract fun readBlocks(lba: Long, buf: ByteArray, off: Int, len: Int)
    abstract fun writeBlocks(lba: Long, buf: ByteArray, off: Int, len: Int)
    fun write(offset: Long, bytes: ByteArray): Unit = TODO("issue 3")
    fun read(offset: Long, buf: ByteArray, off: Int, len: Int): Unit = TODO("issue 3")
    fun matches(offset: Long, bytes: ByteArray, off: Int, len: Int): Boolean = TODO("issue 3")
    open fun flush() {}
    open fun close() {}
}

class PartitionDevice(val device: BlockDevice, val start: Long, override val blocks: Long) : BlockDevice() {
    override fun getSectorSize(): Int = device.getSectorSize()
    override fun readBlocks(lba: Long, buf: ByteArray, off: Int, len: Int): Unit = TODO("issue 3")
    override fun writeBlocks(lba: Long, buf: ByteArray, off: Int, len: Int): Unit = TODO("issue 3")
}
