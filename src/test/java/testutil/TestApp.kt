package testutil

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher

/** MainActivity under Robolectric: launched, the stand-in drive (Drive), the picker, dialogs. */
object TestApp {
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Starts MainActivity as the launcher does, the burner state set back first, and answers its
     * notification-permission prompt, if it asks, as a user tapping Allow (or Don't allow) would.
     */
    fun launch(allow: Boolean = true): MainActivity {
        MyApplication.AppState.getInstance().apply { reset(); processing.value = false }
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { controllers += it }.setup().get()
        shadowOf(activity).lastRequestedPermission?.let { asked ->
            if (allow) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
            val answer = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { answer })
        }
        idle()
        return activity
    }

    /**
     * After a test: its screens ended, the work and coroutines they set off over, the image closed
     * and the drive pulled out, so nothing of it reaches the next test.
     */
    fun finish() {
        Work.reset()
        idle()
        controllers.forEach { it.pause().stop().destroy() }
        controllers.clear()
        idle()
        MyApplication.AppState.getInstance().apply {
            // (closing a closed file fails on its descriptor under Java 17)
            runCatching { isoFile.value?.close() }
            isoFileSystem.value?.release()
            reset()
            processing.value = false
        }
        USB.close()
        idle()
    }

    /**
     * Runs the main looper until it and Dispatchers.IO are both idle: the coroutines that the last
     * step set off have ended or wait for something else. IO's tasks are counted from the state
     * that its scheduler (Dispatchers.Default's, kotlinx-coroutines 1.7) prints.
     */
    fun idle() {
        val scheduler = (Dispatchers.Default as ExecutorCoroutineDispatcher).executor
        fun ioTasks() = Regex("blocking tasks = (\\d+)").find(scheduler.toString())!!.groupValues[1].toInt()
        val end = System.currentTimeMillis() + 20_000
        do {
            check(System.currentTimeMillis() < end) { "timed out waiting for the app's coroutines: $scheduler" }
            shadowOf(Looper.getMainLooper()).idle()
            while (ioTasks() > 0 && System.currentTimeMillis() < end) Thread.sleep(1)
        } while (ioTasks() > 0 || !shadowOf(Looper.getMainLooper()).isIdle)
    }

    /** Runs the main looper (its clock going on) until cond holds, then until the app is idle. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            idle()
        }
        idle()
    }

    /** Lets the work that the last action set off finish. */
    fun settle() = idle()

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
