package partition

import blockdevice.BlockDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** An MBR partition table: up to 4 entries and a 32-bit disk signature. */
class MbrTable(
    val partitions: MutableList<MbrPartition>,
    val diskSignature: Int,
) : PartitionTable() {

    override fun partitions(): List<Partition> = partitions

    /**
     * Writes bytes 440 to 511 of sector 0: the disk signature, the four entries at 446 (unused
     * ones zeroed) and 0x55AA. The boot code in bytes 0 to 439 stays as it is.
     */
    fun write(device: BlockDevice) {
        val tail = ByteArray(72)
        MbrPartition.le32(diskSignature.toLong()).copyInto(tail, 0)
        partitions.take(4).forEachIndexed { i, p -> p.bytes().copyInto(tail, 6 + 16 * i) }
        tail[70] = 0x55
        tail[71] = 0xAA.toByte()
        device.write(440L, tail)
    }

    companion object {
        /** The used entries (type and length not zero) of a sector 0. */
        internal fun read(sector: ByteArray): MbrTable {
            val b = ByteBuffer.wrap(sector).order(ByteOrder.LITTLE_ENDIAN)
            val entries = (0 until 4).map { i ->
                val at = 446 + 16 * i
                MbrPartition(
                    sector[at],
                    b.getInt(at) ushr 8,
                    MbrType(sector[at + 4]),
                    b.getInt(at + 4) ushr 8,
                    b.getInt(at + 8).toLong() and 0xFFFFFFFFL,
                    b.getInt(at + 12).toLong() and 0xFFFFFFFFL,
                )
            }
            return MbrTable(
                entries.filter { it.type.id != 0.toByte() && it.sectors != 0L }.toMutableList(),
                b.getInt(440),
            )
        }
    }
}
