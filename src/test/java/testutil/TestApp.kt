package testutil

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torbera.commons.MyApplication
import com.torbera.commons.USB
import com.torbera.iso2usb.MainActivity
import com.torbera.iso2usb.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** MainActivity under Robolectric: launched, the stand-in drive (Drive), the picker, dialogs. */
object TestApp {
    private var controller: ActivityController<MainActivity>? = null

    /** Starts MainActivity as the launcher does, the burner state set back first. */
    fun launch(): MainActivity {
        MyApplication.AppState.getInstance().apply { reset(); processing.value = false }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return controller!!.get()
    }

    /** Ends the activity: the next test's screen gets the shared observers and progress dialog. */
    fun finish() {
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    /** Runs the main looper until cond holds, then a few times more for the IO hops it set off. */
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

    /** Plugs the stand-in drive in over a new disk image of size bytes. */
    fun plugDrive(size: Long = 8L shl 30) {
        Drive.plugIn(size)
        waitFor("drive") { USB.getConnected().value == true }
    }

    fun unplugDrive() {
        Drive.pullOut()
        waitFor("no drive") { USB.getConnected().value == false }
    }

    fun image(name: String): File = File(TestApp::class.java.getResource("/images/$name")!!.toURI())

    /** Presses Select and answers the document picker with file; gives the picker's intent. */
    fun pickImage(activity: MainActivity, file: File): Intent {
        activity.findViewById<TextView>(R.id.btn_pick_iso).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return picker.intent
    }

    fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /** Waits until a dialog shows (the one before closed) and gives it. */
    fun awaitDialog(): AlertDialog {
        waitFor("dialog") { latestDialog()?.isShowing == true }
        return latestDialog()!!
    }

    fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()
}
