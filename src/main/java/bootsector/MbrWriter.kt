package bootsector

import blockdevice.BlockDevice

object MbrWriter {
    /** Writes the boot signature 0x55 0xAA at bytes 510 and 511 of sector 0. */
    fun finish(device: BlockDevice) {
        device.write(510L, byteArrayOf(0x55, 0xAA.toByte()))
    }
}
