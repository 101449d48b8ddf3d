package testutil

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torbera.commons.MyApplication
import com.torbera.commons.USB
import com.torbera.iso2usb.MainActivity
import com.torbera.iso2usb.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/**
 * The app under Robolectric as a person meets it: MainActivity started as the launcher does, a USB
 * drive plugged in (the stand-in driver reads the disk-image file named by the system property),
 * images picked through the system document picker, the dialogs shown.
 */
object TestApp {
    private var controller: ActivityController<MainActivity>? = null

    /** Starts MainActivity; the singletons are first set back to a fresh process's state. */
    fun launch(): MainActivity {
        MyApplication.AppState.getInstance().apply { reset(); processing.value = false }
        System.clearProperty("iso2usb.drive.image")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return controller!!.get()
    }

    /** Ends the activity, so the next test's screen gets the shared dialogs and observers. */
    fun finish() {
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper (its clock too) until cond holds, then until the work it set off is done:
     * coroutines hop to the IO threads and back, so the looper is run a few more times.
     */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        repeat(5) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Lets the work that the last action set off finish. */
    fun settle() = waitFor { true }

    /** Plugs in a mass-storage drive over a new sparse disk image of size bytes. */
    fun plugDrive(size: Long = 8L shl 30): UsbDevice {
        val image = File.createTempFile("drive", ".img").apply { deleteOnExit() }
        RandomAccessFile(image, "rw").use { it.setLength(size) }
        System.setProperty("iso2usb.drive.image", image.path)
        val storage = UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)
        val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(storage)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "SanDisk", "Cruzer", "1.0",
            arrayOf(config), "1", false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
        waitFor("drive") { USB.getConnected().value == true }
        return device
    }

    fun unplugDrive(device: UsbDevice) {
        shadowOf(usbManager()).removeUsbDevice(device)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device)
        waitFor("no drive") { USB.getConnected().value == false }
    }

    private fun usbManager() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    private fun broadcast(action: String, device: UsbDevice) =
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))

    /** A test image of src/test/resources/images. */
    fun image(name: String): File = File(TestApp::class.java.getResource("/images/$name")!!.toURI())

    /** Presses Select and answers the document picker it opens with file; gives the picker's intent. */
    fun pickImage(activity: MainActivity, file: File): Intent {
        activity.findViewById<TextView>(R.id.btn_pick_iso).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return picker.intent
    }

    /** The dialog shown last, whether or not it is still showing. */
    fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /** Waits until a dialog shows (the one before must be closed) and gives it. */
    fun awaitDialog(): AlertDialog {
        waitFor("dialog") { latestDialog()?.isShowing == true }
        return latestDialog()!!
    }

    fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()
}
