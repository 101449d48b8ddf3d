// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package partition

import blockdevice.BlockDevice
import java.util.UUID

interface Partition {
    fun start(): Long
    val blocks: Long
}

abstract class PartitionTable {
    abstract fun partitions(): List<Partition>
    abstract fun write(device: BlockDevice)
    companion object {
        fun detect(device: BlockDevice): PartitionTable? = TODO("issue 3")
    }
}

enum class MbrType(val id: Int) { NTFS(0x07), EFI_FAT(0xEF), LINUXNATIVE(0x83) }

class MbrPartition(val status: Byte, val startChs: Int, val type: MbrType, val endChs: Int, val start: Long, val sectors: Long) : Partition {
    override fun start() = start
    override val blocks get() = sectors
    fun validate(): Unit = TODO("issue 3")
    companion object {
        fun chs(lba: Long): Int = TODO("issue 3")
    }
}

class MbrTable(val partitions: MutableList<MbrPartition>, val diskSignature: Int) : PartitionTable() {
    override fun partitions(): List<Partition> = partitions
    override fun write(device: BlockDevice): Unit = TODO("issue 3")
}

enum class GptType { MICROSOFT_BASIC_DATA_PARTITION, LINUX_FILESYSTEM_DATA, EFI_SYSTEM_PARTITION }

class GptPartition(val type: GptType, val guid: UUID, val start: Long, override val blocks: Long, val attributes: Long, val name: String) : Partition {
    override fun start() = start
    companion object {
        fun guidBytes(uuid: UUID): ByteArray = TODO("issue 3")
    }
}

class GptTable(val partitions: MutableList<GptPartition>) : PartitionTable() {
    override fun partitions(): List<Partition> = partitions
    override fun write(device: BlockDevice): Unit = TODO("issue 3")
}
