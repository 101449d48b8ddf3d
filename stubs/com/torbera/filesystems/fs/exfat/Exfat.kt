// Stand-in: exFAT formatter. No served package formats exFAT, so this writes only the boot
// sector that tells the volume's type (jump, OEM name "EXFAT   ", volume length, sector and
// cluster shifts, 0x55AA), with no FAT, bitmap or root directory.
package com.torbera.filesystems.fs.exfat

import blockdevice.BlockDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Exfat {
    fun format(device: BlockDevice, clusterSize: Int): Boolean {
        val sectorSize = device.getSectorSize()
        val b = ByteBuffer.allocate(sectorSize).order(ByteOrder.LITTLE_ENDIAN)
        b.put(byteArrayOf(0xEB.toByte(), 0x76, 0x90.toByte())).put("EXFAT   ".toByteArray(Charsets.US_ASCII))
        b.putLong(72, device.blocks)
        b.put(108, Integer.numberOfTrailingZeros(sectorSize).toByte())
        b.put(109, Integer.numberOfTrailingZeros(clusterSize / sectorSize).toByte())
        b.put(510, 0x55.toByte()).put(511, 0xAA.toByte())
        device.writeBlocks(0L, b.array(), 0, sectorSize)
        return true
    }
}
