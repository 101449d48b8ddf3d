// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package massstorage

import android.hardware.usb.UsbDevice
import blockdevice.BlockDevice

object UsbMassStorage {
    const val IMAGE_PROPERTY = "iso2usb.drive.image"
    fun open(device: UsbDevice): BlockDevice = TODO("issue 3")
}
