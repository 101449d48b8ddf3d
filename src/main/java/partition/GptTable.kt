package partition

import blockdevice.BlockDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

/** A GUID partition table with a 128-entry array, written with a protective MBR and a backup. */
class GptTable(val partitions: MutableList<GptPartition>) : PartitionTable() {

    override fun partitions(): List<Partition> = partitions

    /**
     * Writes the protective MBR (one 0xEE entry over the whole disk; the boot code stays), the
     * primary header at LBA 1 with the entry array from LBA 2, and the backup array and header at
     * the end of the disk, under a new random disk GUID.
     */
    fun write(device: BlockDevice) {
        val sectorSize = device.getSectorSize()
        val last = device.blocks - 1
        val entries = ByteArray(ENTRIES * GptPartition.ENTRY_SIZE)
        partitions.forEachIndexed { i, p -> p.bytes().copyInto(entries, i * GptPartition.ENTRY_SIZE) }
        val entrySectors = (entries.size / sectorSize).toLong()
        val diskGuid = UUID.randomUUID()
        val protective = MbrPartition(
            0, MbrPartition.chs(1L), MbrType.GPT_PROTECTIVE, MbrPartition.chs(last),
            1L, minOf(last, 0xFFFFFFFFL),
        )
        MbrTable(mutableListOf(protective), 0).write(device)
        device.write(2L * sectorSize, entries)
        device.write(sectorSize.toLong(), header(1L, last, 2L, entrySectors, diskGuid, entries, sectorSize))
        device.write((last - entrySectors) * sectorSize, entries)
        device.write(last * sectorSize, header(last, 1L, last - entrySectors, entrySectors, diskGuid, entries, sectorSize))
    }

    private fun header(
        self: Long, other: Long, entriesAt: Long, entrySectors: Long,
        diskGuid: UUID, entries: ByteArray, sectorSize: Int,
    ): ByteArray {
        val b = ByteBuffer.allocate(sectorSize).order(ByteOrder.LITTLE_ENDIAN)
        b.put(SIGNATURE).putInt(0x00010000).putInt(HEADER_SIZE).putInt(0).putInt(0)
        b.putLong(self).putLong(other)
        // First and last usable LBA: between the primary array and the backup array.
        b.putLong(2L + entrySectors).putLong(maxOf(self, other) - 1 - entrySectors)
        b.put(GptPartition.guidBytes(diskGuid)).putLong(entriesAt)
        b.putInt(ENTRIES).putInt(GptPartition.ENTRY_SIZE).putInt(crc(entries, 0, entries.size))
        b.putInt(16, crc(b.array(), 0, HEADER_SIZE))
        return b.array()
    }

    companion object {
        private const val ENTRIES = 128
        private const val HEADER_SIZE = 92
        private val SIGNATURE = "EFI PART".toByteArray(Charsets.US_ASCII)

        private fun crc(bytes: ByteArray, off: Int, len: Int): Int =
            CRC32().apply { update(bytes, off, len) }.value.toInt()

        /** The table whose primary header is at LBA 1, or null when it is missing or its CRC is wrong. */
        internal fun read(device: BlockDevice): GptTable? {
            val sectorSize = device.getSectorSize()
            val header = ByteArray(sectorSize)
            device.read(sectorSize.toLong(), header, 0, sectorSize)
            if (!header.copyOf(8).contentEquals(SIGNATURE)) return null
            val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val size = b.getInt(12)
            val stored = b.getInt(16)
            b.putInt(16, 0)
            if (size !in HEADER_SIZE..sectorSize || crc(header, 0, size) != stored) return null
            val count = b.getInt(80)
            val entrySize = b.getInt(84)
            val entries = ByteArray(count * entrySize)
            device.read(b.getLong(72) * sectorSize, entries, 0, entries.size)
            return GptTable((0 until count).mapNotNull { GptPartition.read(entries, it * entrySize) }.toMutableList())
        }
    }
}
