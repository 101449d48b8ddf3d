// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package bootsector

import blockdevice.BlockDevice

object FatSignatures { val fat = "FAT     ".toByteArray(); val fat12 = "FAT12   ".toByteArray() }
object Fat16Signature { val signature = "FAT16   ".toByteArray() }
object Fat32Signature { val signature = "FAT32   ".toByteArray() }
object ExfatSignature { val signature = "EXFAT   ".toByteArray() }
object NtfsSignature { val signature = "NTFS    ".toByteArray() }
object FsNames {
    val names = listOf("ext", "ext2", "ext3", "ext4")
    fun read(device: BlockDevice): String? = TODO("issue 3")
}
object MbrWriter { fun finish(device: BlockDevice): Unit = TODO("issue 3") }
