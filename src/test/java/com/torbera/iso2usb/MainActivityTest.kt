/*
 * Checks MainActivity's app-wide behaviour under Robolectric: the notification permission request,
 * crediting coins left pending by an unfinished run, and when the coin counter shows. It also
 * checks Back during processing, the ISO file picker, the view binding's error for a missing view,
 * and FunctionObserver equality. Each test launches through TestApp and finishes it in tearDown.
 * tearDown also turns premium off again so one test's premium state does not carry into the next.
 */
package com.torbera.iso2usb

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import com.nononsenseapps.filepicker.AbstractFilePickerActivity
import com.torbera.commons.Billing
import com.torbera.commons.CoinManager
import com.torbera.commons.CommonUtils
import com.torbera.commons.MyApplication.AppState
import com.torbera.commons.USB
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testutil.Drive
import testutil.TestApp
import ui.burner.IsoBurnerBinding
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() {
        TestApp.finish()
        Billing.premium = false
    }

    private fun launch(): MainActivity = TestApp.launch()

    private fun idle() = TestApp.idle()

    /** The main looper's clock moved on by ms (the app's delays), then the app idle. */
    private fun idleFor(ms: Long) {
        // Advancing the main looper's clock runs the posted delays that have come due, such as the
        // coin counter's ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        idle()
    }

    @Test
    fun asksForTheNotificationPermissionUntilItIsGranted() {
        // A refused launch asks for POST_NOTIFICATIONS. A granted launch still asks, and once the
        // permission is granted a later launch asks for nothing.
        val refused = TestApp.launch(allow = false)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(refused).lastRequestedPermission.requestedPermissions.toList())
        val allowed = TestApp.launch(allow = true)
        assertNotNull(shadowOf(allowed).lastRequestedPermission)
        assertEquals(PackageManager.PERMISSION_GRANTED, allowed.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS))
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun pendingCoinsOfAnUnfinishedRunAreCreditedBackUnlessPremium() {
        val prefs = CommonUtils.prefs()
        prefs.edit { putInt(CoinManager.pendingCoinsKey(), 2) }
        Billing.premium = true
        // With premium, the check leaves the coins and the pending count as they were.
        pendingCountCheckCoroutine()
        idle()
        assertEquals(0, CoinManager.getCoins())
        assertEquals(2, prefs.getInt(CoinManager.pendingCoinsKey(), 0))

        Billing.premium = false
        // Without premium, the 2 pending coins are added to the balance and the key is removed.
        pendingCountCheckCoroutine()
        idle()
        assertEquals(2, CoinManager.getCoins())
        assertFalse(prefs.contains(CoinManager.pendingCoinsKey()))
    }

    @Test
    fun coinsShowAfterTenSecondsAndGetCoinsAnswersUnpaid() {
        CoinManager.addCoins(3)
        val activity = launch()
        // The counter stays hidden until ten seconds pass, then shows the balance.
        assertEquals(View.GONE, activity.coinsLayout.visibility)
        idleFor(10_000)
        assertEquals(View.VISIBLE, activity.coinsLayout.visibility)
        assertEquals("3", activity.findViewById<TextView>(R.id.tvCoins).text)

        activity.coinsLayout.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast())
        assertEquals(3, CoinManager.getCoins())
    }

    @Test
    fun coinsStayHiddenForPremiumAndWhenHidden() {
        Billing.premium = true
        val premium = launch()
        // The flag is set after the premium launch, so premium alone must hide that activity's
        // counter, and the flag hides the other's.
        CommonUtils.prefs().edit { putBoolean("coins_hidden", true) }
        Billing.premium = false
        val hidden = launch()
        idleFor(10_000)
        assertEquals(View.GONE, premium.coinsLayout.visibility)
        assertEquals(View.GONE, hidden.coinsLayout.visibility)
    }

    @Test
    fun backIsRefusedWhileProcessingThenClosesTheDriveAndFinishes() {
        Drive.plugIn(64L shl 20)
        val activity = launch()
        // While processing is true, Back only shows the wait toast; the drive stays open and the
        // activity stays.
        AppState.getInstance().processing.value = true
        activity.onBackPressedDispatcher.onBackPressed()
        idleFor(200)
        assertEquals(activity.getString(R.string.please_wait_for_the_operation_to_complete), ShadowToast.getTextOfLatestToast())
        assertNotNull(USB.getDevice())
        assertFalse(activity.isFinishing)

        AppState.getInstance().processing.value = false
        // Once processing is false, Back closes the USB device and finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        idleFor(200)
        assertEquals(null, USB.getDevice())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun isoPickerListsFoldersAndImagesAndReturnsTheChosenFile() {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "pick").apply { mkdirs() }
        // Only folders and .iso or .img files, in either case, are listed, with the folder first
        // and the files by name.
        listOf("b.IMG", "a.iso", "notes.txt").forEach { File(dir, it).writeText("x") }
        File(dir, "sub").mkdirs()
        val intent = Intent(RuntimeEnvironment.getApplication(), `FilePickers$ISOFilePickerActivity`::class.java)
            .putExtra(AbstractFilePickerActivity.EXTRA_START_PATH, dir.path)
        val activity = Robolectric.buildActivity(`FilePickers$ISOFilePickerActivity`::class.java, intent).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        val list = activity.supportFragmentManager.fragments.single().view as ListView
        assertEquals(listOf("sub", "a.iso", "b.IMG"), (0 until list.count).map { list.getItemAtPosition(it) })

        // Position 1 is a.iso, and choosing it returns RESULT_OK with that file's path.
        list.performItemClick(null, 1, 1)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(File(dir, "a.iso").path, shadowOf(activity).resultIntent.data!!.path)
    }

    @Test
    fun bindingFindsEveryViewAndNamesAMissingOne() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        val binding = IsoBurnerBinding.inflate(inflater)
        assertNotNull(binding.tvBootSelection)
        assertNotNull(binding.guidelineVerticalEnd)
        val root = binding.root
        val tvTitle = root.findViewById<View>(R.id.tv_title)
        (tvTitle.parent as ViewGroup).removeView(tvTitle)
        val error = runCatching { IsoBurnerBinding.bind(root) }.exceptionOrNull()
        assertTrue(error!!.message!!.endsWith("id/tv_title"))
    }

    @Test
    fun wrappersOfOneFunctionAreEqualSoRemoveObserverRemovesIt() {
        val function: (Any?) -> Unit = {}
        // Two wrappers of one function are equal with equal hashes, so removeObserver with a new
        // wrapper finds the one registered by observeForever.
        assertEquals(FunctionObserver(function), FunctionObserver(function))
        assertEquals(FunctionObserver(function).hashCode(), FunctionObserver(function).hashCode())
        val data = MutableLiveData<Any?>()
        data.observeForever(FunctionObserver(function))
        data.removeObserver(FunctionObserver(function))
        assertFalse(data.hasObservers())
    }
}
