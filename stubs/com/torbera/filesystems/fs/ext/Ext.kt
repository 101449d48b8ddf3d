// Stand-in: the ext2/3/4 formatter (a native mke2fs in the real app, which no served package
// provides). format writes only a superblock at byte 1024: sizes, magic 0xEF53, revision 1, the
// feature flags of that ext version (as bootsector.FsNames reads them) and the label.
package com.torbera.filesystems.fs.ext

import blockdevice.BlockDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Ext {
    private var device: BlockDevice? = null

    fun umount() {
        device = null
    }

    fun attach(device: BlockDevice): Boolean {
        this.device = device
        return true
    }

    /** version 2, 3 or 4: ext2, ext3 (journal) or ext4 (journal, extents, 64bit, flex_bg). */
    fun format(version: Int, label: String): Boolean {
        val device = device ?: return false
        val b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(4, (device.blocks * device.getSectorSize() / 4096).toInt())
        b.putInt(24, 2) // 4 KiB blocks
        b.putShort(56, 0xEF53.toShort()).putShort(58, 1)
        b.putInt(76, 1)
        b.putInt(92, if (version >= 3) 0x4 else 0)
        b.putInt(96, if (version >= 4) 0x2C2 else 0x2)
        label.toByteArray(Charsets.UTF_8).take(16).forEachIndexed { i, c -> b.put(120 + i, c) }
        device.write(1024L, b.array())
        return true
    }
}
