package bootsector

import blockdevice.BlockDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Tells the ext versions apart from the superblock at byte 1024. */
object FsNames {
    val names: List<String> = listOf("ext", "ext2", "ext3", "ext4")

    private const val COMPAT_HAS_JOURNAL = 0x4
    private const val INCOMPAT_EXTENTS = 0x40
    private const val INCOMPAT_64BIT = 0x80
    private const val INCOMPAT_FLEX_BG = 0x200

    /**
     * One of [names], or null without the magic 0xEF53. A revision 0 superblock has no feature
     * fields, so it is only "ext"; otherwise ext4 features win over a journal (ext3), and neither
     * is ext2.
     */
    fun read(device: BlockDevice): String? {
        val sb = ByteArray(1024)
        device.read(1024L, sb, 0, sb.size)
        val b = ByteBuffer.wrap(sb).order(ByteOrder.LITTLE_ENDIAN)
        if (b.getShort(56) != 0xEF53.toShort()) return null
        if (b.getInt(76) == 0) return names[0]
        val incompat = b.getInt(96)
        return when {
            incompat and (INCOMPAT_EXTENTS or INCOMPAT_64BIT or INCOMPAT_FLEX_BG) != 0 -> names[3]
            b.getInt(92) and COMPAT_HAS_JOURNAL != 0 -> names[2]
            else -> names[1]
        }
    }
}
