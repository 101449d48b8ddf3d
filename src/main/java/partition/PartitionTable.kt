package partition

import blockdevice.BlockDevice

abstract class PartitionTable {
    abstract fun partitions(): List<Partition>

    companion object {
        /**
         * Reads the table a device holds: GPT when the MBR has a protective 0xEE entry and LBA 1 a
         * valid header, MBR when sector 0 ends with 0x55AA and lists a partition; null otherwise.
         */
        fun detect(device: BlockDevice): PartitionTable? {
            val mbr = ByteArray(512)
            device.read(0L, mbr, 0, 512)
            if (mbr[510] != 0x55.toByte() || mbr[511] != 0xAA.toByte()) return null
            val table = MbrTable.read(mbr)
            if (table.partitions.any { it.type == MbrType.GPT_PROTECTIVE }) return GptTable.read(device)
            return if (table.partitions.isEmpty()) null else table
        }
    }
}
