/*
 * Adapts a BlockDevice to fat32-lib's byte-offset interface. Reads and writes go through
 * BlockDevice.read and write, which also handle ranges that do not start or end on a sector
 * boundary.
 */
package com.torbera.filesystems.fs.fat

import blockdevice.BlockDevice
import java.nio.ByteBuffer

/** fat32-lib's view of one of our block devices. */
class FatBlockDevice(private val device: BlockDevice) : de.waldheinz.fs.BlockDevice {
    private var closed = false

    override fun getSize(): Long = device.blocks * device.getSectorSize()

    override fun read(devOffset: Long, dest: ByteBuffer) {
        // Reads exactly dest.remaining() bytes, and put then advances dest's position.
        val bytes = ByteArray(dest.remaining())
        device.read(devOffset, bytes, 0, bytes.size)
        dest.put(bytes)
    }

    override fun write(devOffset: Long, src: ByteBuffer) {
        val bytes = ByteArray(src.remaining())
        src.get(bytes)
        device.write(devOffset, bytes)
    }

    override fun flush() = device.flush()

    override fun getSectorSize(): Int = device.getSectorSize()

    /** Leaves the device open: it belongs to the caller. */
    override fun close() {
        // Flushes pending writes, then marks only this adapter closed.
        device.flush()
        closed = true
    }

    override fun isClosed(): Boolean = closed

    override fun isReadOnly(): Boolean = false
}
