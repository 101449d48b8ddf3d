// Stand-in: the NTFS formatter (ntfs-3g's mkntfs in the real app, a native library no served
// package provides). format writes only an NTFS boot sector (OEM name "NTFS    " at 3, geometry,
// sector count, 0x55AA) so the volume is recognised; the label is not stored.
package com.torbera.filesystems.fs.ntfs3g

import blockdevice.BlockDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Ntfs {
    private var device: BlockDevice? = null

    fun unmount() {
        device = null
    }

    fun attach(device: BlockDevice): Boolean {
        this.device = device
        return true
    }

    fun format(label: String): Boolean {
        val device = device ?: return false
        val b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
        b.put(byteArrayOf(0xEB.toByte(), 0x52, 0x90.toByte())).put("NTFS    ".toByteArray(Charsets.US_ASCII))
        b.putShort(11, device.getSectorSize().toShort()).put(13, 8.toByte()).put(21, 0xF8.toByte())
        b.putLong(40, device.blocks - 1)
        b.put(510, 0x55.toByte()).put(511, 0xAA.toByte())
        device.write(0L, b.array())
        return true
    }
}
