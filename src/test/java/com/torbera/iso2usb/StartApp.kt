package com.torbera.iso2usb

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torbera.commons.CoinManager
import com.torbera.commons.MyApplication.AppState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testutil.Drive
import testutil.TestApp
import testutil.Work
import java.io.File

/**
 * The app's start as Android does it, here under Robolectric: a stand-in drive is plugged in and
 * MainActivity is launched from the manifest. Options (system properties): drive.size (bytes),
 * image (a file to pick), boot / table / fs (the choice of that spinner starting with this text),
 * coins (coins this run adds), start=true (press Start and OK, then wait for the burn),
 * notifications=false (refuse the notification-permission prompt; it is allowed otherwise),
 * screenshot (PNG path). Prints the visible texts of the window and of any dialog, and the
 * notifications posted.
 * Run: mvn -q test -Dtest=StartApp [-Dimage=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class StartApp {
    @Test
    fun start() {
        val drive = Drive.plugIn(System.getProperty("drive.size", "1073741824").toLong(), File("target/drive.img").absoluteFile)
        val allow = System.getProperty("notifications") != "false"
        val activity = TestApp.launch(allow)
        shadowOf(activity).lastRequestedPermission?.let {
            println("== Asked for ${it.requestedPermissions.joinToString()}: " + if (allow) "Allow" else "Don't allow")
        }
        System.getProperty("image")?.let {
            TestApp.pickImage(activity, File(it))
            TestApp.waitFor("the image") { AppState.getInstance().isoFile.value != null || TestApp.latestDialog()?.isShowing == true }
            TestApp.settle()
        }
        System.getProperty("boot")?.let { choose(activity, R.id.boot_selection_spinner, it) }
        System.getProperty("table")?.let { choose(activity, R.id.partition_table_spinner, it) }
        System.getProperty("fs")?.let { choose(activity, R.id.filesystem_spinner, it) }
        System.getProperty("coins")?.let { CoinManager.addCoins(it.toInt()) }
        if (System.getProperty("start") == "true") {
            activity.findViewById<Button>(R.id.btn_start).performClick()
            TestApp.settle()
            TestApp.latestDialog()?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
            Work.idleUntil { AppState.getInstance().processing.value == false }
            TestApp.settle()
        }
        println("== Window ==")
        printTexts(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== Dialog ==")
            printTexts(it.window!!.decorView)
        }
        for (notification in shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("== Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " | " + notification.extras.getString(Notification.EXTRA_TEXT))
        }
        println("== Drive image: ${drive.path}")
        val png = File(System.getProperty("screenshot", "target/screen.png"))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${png.absolutePath}")
    }

    /** Selects the spinner's first choice that starts with text, as a tap would. */
    private fun choose(activity: MainActivity, spinner: Int, text: String) {
        val view = activity.findViewById<Spinner>(spinner)
        view.setSelection((0 until view.count).first { view.getItemAtPosition(it).toString().startsWith(text) })
        TestApp.settle()
    }

    /** Visible texts; a spinner shows its choices with the selected one in [brackets]. */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        when (view) {
            is Spinner -> println((0 until view.count).joinToString(" | ") {
                view.getItemAtPosition(it).toString().let { text -> if (it == view.selectedItemPosition) "[$text]" else text }
            } + if (view.isEnabled) "" else "  (locked)")
            is CompoundButton -> println((if (view.isChecked) "[x] " else "[ ] ") + view.text + if (view.isEnabled) "" else "  (disabled)")
            is Button -> println("<${view.text}>" + if (view.isEnabled) "" else "  (disabled)")
            is TextView -> if (view.text.isNotBlank()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
