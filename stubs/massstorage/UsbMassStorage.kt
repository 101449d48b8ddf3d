// Stand-in: the USB mass-storage transport (SCSI commands over the drive's bulk endpoints in the
// real app). This machine has no USB drive, so the drive is a disk-image file whose path the Java
// system property iso2usb.drive.image names; reads and writes go to that file.
package massstorage

import android.hardware.usb.UsbDevice
import blockdevice.BlockDevice
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile

object UsbMassStorage {
    const val IMAGE_PROPERTY = "iso2usb.drive.image"

    /** The drive behind device, with 512-byte sectors. */
    fun open(device: UsbDevice): BlockDevice {
        val path = System.getProperty(IMAGE_PROPERTY) ?: throw IOException("$IMAGE_PROPERTY is not set")
        if (!File(path).isFile) throw FileNotFoundException(path)
        return ImageDrive(RandomAccessFile(path, "rw"))
    }

    private class ImageDrive(private val file: RandomAccessFile) : BlockDevice() {
        override val blocks: Long = file.length() / 512

        override fun getSectorSize(): Int = 512

        override fun readBlocks(lba: Long, buf: ByteArray, off: Int, len: Int) {
            file.seek(lba * 512)
            file.readFully(buf, off, len)
        }

        override fun writeBlocks(lba: Long, buf: ByteArray, off: Int, len: Int) {
            file.seek(lba * 512)
            file.write(buf, off, len)
        }

        override fun flush() = file.fd.sync()

        override fun close() = file.close()
    }
}
