package testutil

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import massstorage.UsbMassStorage
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.lang.reflect.Proxy

/**
 * Plugs the stand-in USB drive into Robolectric's UsbManager: a mass-storage device whose sectors
 * live in a disk-image file named by the stand-in's system property.
 */
object Drive {
    private val device: UsbDevice by lazy {
        val constructor = UsbDevice::class.java.declaredConstructors.first { it.parameterCount == 16 }
        constructor.isAccessible = true
        // The hidden constructor wants a serial-number reader (an AIDL interface): a proxy will do.
        val readerType = Class.forName("android.hardware.usb.IUsbSerialReader")
        val reader = Proxy.newProxyInstance(readerType.classLoader, arrayOf(readerType)) { _, _, _ -> null }
        constructor.newInstance(
            "/dev/bus/usb/001/002", 0x0781, 0x5583, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80,
            "Stand-in", "USB drive", "1.0", arrayOf<UsbConfiguration>(), reader, false, false, false, false, false,
        ) as UsbDevice
    }

    /** Creates a zeroed image of size bytes (a new file unless one is given) and plugs it in. */
    fun plugIn(size: Long, image: File = File.createTempFile("drive", ".img").apply { deleteOnExit() }): File {
        RandomAccessFile(image, "rw").use { it.setLength(size) }
        System.setProperty(UsbMassStorage.IMAGE_PROPERTY, image.path)
        usbManager().let { shadowOf(it).addOrUpdateUsbDevice(device, true) }
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        return image
    }

    fun pullOut() {
        shadowOf(usbManager()).removeUsbDevice(device)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }

    private fun usbManager(): UsbManager =
        RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    private fun broadcast(action: String) {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))
        TestApp.idle() // the screen's reset of the image when the drive comes or goes
    }
}
