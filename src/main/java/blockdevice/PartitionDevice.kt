package blockdevice

/** A window onto a device: its sector 0 is the device's sector start, and it has blocks sectors. */
class PartitionDevice(
    private val device: BlockDevice,
    private val start: Long,
    override val blocks: Long,
) : BlockDevice() {

    override fun getSectorSize(): Int = device.getSectorSize()

    override fun readBlocks(lba: Long, buf: ByteArray, off: Int, len: Int) =
        device.readBlocks(start + lba, buf, off, len)

    override fun writeBlocks(lba: Long, buf: ByteArray, off: Int, len: Int) =
        device.writeBlocks(start + lba, buf, off, len)

    override fun flush() = device.flush()
}
