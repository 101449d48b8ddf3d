package partition

/**
 * One of the four MBR entries. status 0x80 marks the active (bootable) partition; startChs and
 * endChs are the packed CHS bytes from [chs]; start and sectors are LBAs.
 */
class MbrPartition(
    val status: Byte,
    val startChs: Int,
    val type: MbrType,
    val endChs: Int,
    private val start: Long,
    val sectors: Long,
) : Partition {

    override val blocks: Long get() = sectors

    override fun start(): Long = start

    /** An MBR entry holds start and length as 32-bit values, and an empty entry means unused. */
    fun validate() {
        require(start in 0..0xFFFFFFFFL) { "start $start does not fit an MBR entry" }
        require(sectors in 1..0xFFFFFFFFL) { "length $sectors does not fit an MBR entry" }
    }

    /** The 16 bytes of the entry as the MBR stores them. */
    internal fun bytes(): ByteArray = byteArrayOf(
        status,
        startChs.toByte(), (startChs shr 8).toByte(), (startChs shr 16).toByte(),
        type.id,
        endChs.toByte(), (endChs shr 8).toByte(), (endChs shr 16).toByte(),
    ) + le32(start) + le32(sectors)

    companion object {
        private const val HEADS = 255
        private const val SECTORS = 63

        /**
         * The CHS address of an LBA for 255 heads and 63 sectors per track, as the 3 bytes of an
         * entry: head, sector with the cylinder's bits 8-9 on top, cylinder's low byte; packed
         * little-endian (byte 0 in the low bits). Past cylinder 1023 it is the maximum, FE FF FF.
         */
        fun chs(lba: Long): Int {
            val cylinder = lba / (HEADS * SECTORS)
            if (cylinder > 1023) return 0xFFFFFE
            val head = (lba / SECTORS % HEADS).toInt()
            val sector = (lba % SECTORS + 1).toInt() or (cylinder shr 2 and 0xC0).toInt()
            return head or (sector shl 8) or ((cylinder and 0xFF).toInt() shl 16)
        }

        internal fun le32(value: Long) = ByteArray(4) { (value shr (8 * it)).toByte() }
    }
}
