package com.torbera.iso2usb

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torbera.commons.CoinManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testutil.Drive
import java.io.File

/**
 * The app's start as Android does it, here under Robolectric: a stand-in drive is plugged in and
 * MainActivity is launched from the manifest. Options (system properties): drive.size (bytes),
 * image (a file to pick), coins (coins this run adds), start=true (press Start and OK, then wait
 * for the burn), screenshot (PNG path). Prints the visible texts of the window and of any dialog.
 * Run: mvn -q test -Dtest=StartApp [-Dimage=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class StartApp {
    @Test
    fun start() {
        val drive = Drive.plugIn(System.getProperty("drive.size", "1073741824").toLong())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        System.getProperty("image")?.let { pick(activity, File(it)) }
        System.getProperty("coins")?.let { CoinManager.addCoins(it.toInt()) }
        if (System.getProperty("start") == "true") {
            activity.findViewById<Button>(R.id.btn_start).performClick()
            settle()
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
            settle(seconds = 120) { com.torbera.commons.MyApplication.AppState.getInstance().processing.value != true }
        }
        println("== Window ==")
        printTexts(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== Dialog ==")
            printTexts(it.window!!.decorView)
        }
        println("== Drive image: ${drive.path}")
        val png = File(System.getProperty("screenshot", "target/screen.png"))
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${png.absolutePath}")
    }

    /** Answers the system document picker with file, then waits until the image is loaded. */
    private fun pick(activity: MainActivity, file: File) {
        activity.findViewById<Button>(R.id.btn_pick_iso).performClick()
        settle()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle(seconds = 30) { com.torbera.commons.MyApplication.AppState.getInstance().isoFile.value != null }
        settle()
    }

    private fun settle(seconds: Int = 1, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + seconds * 1000L
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end && !done())
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is android.widget.Spinner) view.selectedItem?.let { println("[$it]" + if (view.isEnabled) "" else " (locked)") }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
