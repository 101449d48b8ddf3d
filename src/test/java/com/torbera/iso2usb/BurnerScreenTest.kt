/*
 * Drives MainActivity's IsoBurnerFragment under Robolectric with a simulated USB drive and sample
 * images. It checks how the boot choice, the image and the drive size set the options, the order
 * of the checks behind Start, the Windows account dialogs and the coins a run spends. Each test
 * launches a fresh activity, and teardown finishes it through TestApp. The helpers wrap the
 * settle-and-wait steps: load waits until the image is stored and its loading task is done,
 * clickStart reads and dismisses whatever dialog Start shows, and confirmStart accepts the warning
 * and waits for the whole run to end.
 */
package com.torbera.iso2usb

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torbera.commons.CoinManager
import com.torbera.commons.CommonUtils
import com.torbera.commons.MyApplication.AppState
import com.torbera.commons.USB
import com.torbera.filesystems.windows.WindowsRegion
import com.torbera.filesystems.windows.WindowsUsers
import filesystem.FileSystemType
import format.DiskFormatter
import iso.IsoFile
import iso.IsoImage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testutil.TestApp
import testutil.Work
import testutil.TestApp.awaitDialog
import testutil.TestApp.message
import testutil.TestApp.plugDrive
import testutil.TestApp.waitFor
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class BurnerScreenTest {
    private lateinit var activity: MainActivity
    private lateinit var f: IsoBurnerFragment
    /**
     * The app and the test share one AppState instance, so its fields show the fragment's state
     * and can be set directly.
     */
    private val state = AppState.getInstance()
    /**
     * Looked up on each use, since every test launches a new activity.
     */
    private val start get() = activity.findViewById<View>(R.id.btn_start)

    @Before
    fun launch() {
        activity = TestApp.launch()
        f = activity.supportFragmentManager.fragments.filterIsInstance<IsoBurnerFragment>().single()
    }

    @After
    fun finish() = TestApp.finish()

    private fun str(id: Int) = CommonUtils.getString(id)

    private val View.shown get() = visibility == View.VISIBLE

    /**
     * Returns the picker intent and blocks until the image is set and the task that loaded it has
     * completed, so the views it updates are current.
     */
    private fun load(file: File) = TestApp.pickImage(activity, file).also {
        waitFor("image") { state.isoImage.value != null && state.task.job?.isCompleted == true }
    }

    private fun load(name: String) = load(TestApp.image(name))

    /**
     * Writes an edited copy to a temp file so the shared sample image stays unchanged.
     */
    private fun copy(name: String, edit: (ByteArray) -> Unit = {}) =
        File.createTempFile("img", "-$name").apply { deleteOnExit(); writeBytes(TestApp.image(name).readBytes().also(edit)) }

    /**
     * Positions are as listed in the first test: 0 non-bootable, 1 disk or ISO image, 2 MS-DOS, 3
     * FreeDOS.
     */
    private fun boot(position: Int) {
        f.spinnerBootSelection.setSelection(position)
        TestApp.settle()
    }

    private fun clickStart(): String? {
        start.performClick()
        TestApp.settle()
        // Null when Start showed no dialog. Otherwise it returns the dialog's message and
        // dismisses the dialog so the next click starts clean.
        return TestApp.latestDialog()?.takeIf { it.isShowing }?.message()?.also { TestApp.latestDialog()!!.dismiss() }
    }

    @Test
    fun opensWithFourBootChoicesDiskImageAndGpt() {
        val choices = f.spinnerBootSelection
        assertEquals(listOf(str(R.string.non_bootable), str(R.string.disk_or_iso), "MS-DOS", "FreeDOS"),
            List(choices.count) { choices.getItemAtPosition(it) })
        // Disk or ISO image is the default choice, and Start stays off until both a drive and an
        // image are present.
        assertEquals(1, choices.selectedItemPosition)
        assertEquals("GPT (UEFI Boot)", f.spinnerPartitionTable.selectedItem)
        assertFalse(start.isEnabled)
        plugDrive()
        assertFalse(start.isEnabled)
        load("linux.iso")
        assertTrue(start.isEnabled)
    }

    @Test
    fun pluggingOrPullingTheDriveResetsTheImage() {
        plugDrive()
        load("linux.iso")
        TestApp.unplugDrive()
        assertFalse(start.isEnabled)
        assertNull(state.isoFile.value)
        // Non-bootable needs no image, so with a drive back in, Start is on again.
        boot(0)
        plugDrive()
        assertTrue(start.isEnabled)
    }

    @Test
    fun pickedImageShowsNameLabelAndSize() {
        plugDrive()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, load("linux.iso").action)
        assertEquals("linux.iso", f.tvIsoFile.text.toString())
        assertEquals("LINUX_LIVE", f.tvIsoLabel.text.toString())
        // The sample is 76 sectors of 2048 bytes, shown through the app's own size format.
        assertEquals(CommonUtils.formatSize(76 * 2048L), f.tvIsoSize.text.toString())
        // The label of the image being stored, before the image's own refresh runs
        val plain = IsoImage().apply { open(activity, IsoFile(activity, Uri.fromFile(TestApp.image("plain.iso")))) }
        runBlocking { f.updateLabels(null, plain) }
        assertEquals(plain.label(), f.tvIsoLabel.text.toString())
    }

    @Test
    fun unsupportedUnreadableAndNonBootableFiles() {
        plugDrive()
        TestApp.pickImage(activity, TestApp.image("notimage.txt"))
        awaitDialog().apply { assertEquals(str(R.string.unsupported_file), message()) }.dismiss()
        assertNull(state.isoFile.value)

        TestApp.pickImage(activity, File("/nonexistent/missing.iso"))
        awaitDialog().apply { assertTrue(message().startsWith(str(R.string.error_open_file))) }.dismiss()
        assertNull(state.isoFile.value)

        // A root directory too long to read: opening throws, the file is let go, "Please wait" closes
        TestApp.pickImage(activity, copy("plain.iso") { it.fill(-1, 16 * 2048 + 166, 16 * 2048 + 170) })
        awaitDialog().apply { assertTrue(message().startsWith(str(R.string.error_open_file))) }.dismiss()
        assertNull(state.isoFile.value)
        assertFalse(state.progressDialog.isAdded)

        TestApp.pickImage(activity, TestApp.image("plain.iso"))
        val warning = awaitDialog()
        assertEquals(str(R.string.non_bootable_warning), warning.message())
        assertEquals("DATA_DISC", state.isoImage.value!!.label())
        // Declining the non-bootable warning unloads both the file and the image.
        warning.getButton(BUTTON_NEGATIVE).performClick()
        TestApp.settle()
        waitFor("unloaded") { state.isoFile.value == null && state.isoImage.value == null }
    }

    @Test
    fun windowsImageOffersSplitAdvancedAndSpeedMode() {
        plugDrive()
        load("win.iso")
        assertTrue(f.cardAdvancedOptions.shown)
        assertTrue(f.chkSplit.shown)
        assertTrue(f.spinnerPartitionTable.isEnabled)
        // Split forces FAT32 and clearing it gives NTFS back; the file system spinner stays
        // enabled either way.
        f.chkSplit.isChecked = true
        assertEquals("FAT32", f.spinnerFileSystem.selectedItem)
        f.chkSplit.isChecked = false
        assertEquals("NTFS", f.spinnerFileSystem.selectedItem)
        assertTrue(f.spinnerFileSystem.isEnabled)

        assertTrue(f.chkSpeedMode.shown)
        assertTrue(f.chkSpeedMode.isChecked)
        assertTrue(state.speedModeRequiredSpace > 100L shl 20)
        // With no free space, turning speed mode off and on again shows the minimum-space row and
        // turns Start off.
        state.freeSpace = 0L
        f.chkSpeedMode.isChecked = false
        f.chkSpeedMode.isChecked = true
        assertTrue(activity.findViewById<View>(R.id.tvMinSpace).shown)
        assertFalse(start.isEnabled)
    }

    @Test
    fun optionLocksFollowTheImageAndTheDriveSize() {
        plugDrive()
        // UEFI only (the boot catalog's default entry made an EFI one): GPT
        load(copy("linux.iso") { it[(it[0x8847].toInt() and 0xFF) * 2048 + 1] = 0xEF.toByte() })
        assertEquals(1, f.spinnerPartitionTable.selectedItemPosition)
        assertFalse(f.spinnerPartitionTable.isEnabled)
        // a file over 4 GiB: NTFS
        load("multi.iso")
        assertEquals("NTFS", f.spinnerFileSystem.selectedItem)
        assertFalse(f.spinnerFileSystem.isEnabled)

        TestApp.unplugDrive()
        // 3 TiB is over the 2 TB limit, so win.iso gets NTFS and GPT locked and the split and
        // advanced rows hidden.
        plugDrive(3L shl 40)
        load("win.iso")
        assertEquals("NTFS", f.spinnerFileSystem.selectedItem)
        assertFalse(f.spinnerFileSystem.isEnabled)
        assertEquals(1, f.spinnerPartitionTable.selectedItemPosition)
        assertFalse(f.spinnerPartitionTable.isEnabled)
        assertFalse(f.cardAdvancedOptions.shown)
        assertFalse(f.chkSplit.shown)
    }

    @Test
    fun bootSelectionShowsClusterSizesOrHidesTheImageRows() {
        plugDrive()
        load("linux.iso")
        boot(0)
        assertNull(state.isoFile.value)
        assertTrue(f.spinnerClusterSize.shown)
        val type = FileSystemType.valueOf(f.spinnerFileSystem.selectedItem as String)
        // The listed sizes must equal DiskFormatter's for the chosen type on the drive's size less
        // 2048 sectors of 512 bytes, which is 1 MiB.
        val sizes = DiskFormatter.getClusterSizes(type, USB.getDeviceSize() - 2048 * 512, 512)
        assertEquals(sizes.map { CommonUtils.formatClusterSize(it) }, List(f.spinnerClusterSize.count) { f.spinnerClusterSize.getItemAtPosition(it) })
        boot(2)
        // MS-DOS takes its files from the app, so the image rows and cluster sizes go away and
        // Start needs only the drive.
        assertFalse(activity.findViewById<View>(R.id.btn_pick_iso).shown)
        assertFalse(f.tvIsoFile.shown)
        assertFalse(f.spinnerClusterSize.shown)
        assertTrue(start.isEnabled)
    }

    @Test
    fun windowsCustomisationByVersion() {
        plugDrive()
        // install.wim's build 22631 made 19045: Windows 10
        load(copy("win.iso") { b ->
            val from = "22631".toByteArray(Charsets.UTF_16LE)
            // Index of the first place the UTF-16LE build number occurs in the image bytes.
            val at = (0..b.size - from.size).first { i -> from.indices.all { b[i + it] == from[it] } }
            "19045".toByteArray(Charsets.UTF_16LE).copyInto(b, at)
        })
        assertTrue(f.cardWindowsCustomization.shown)
        // For the Windows 10 build the TPM and online-account boxes are hidden while the card
        // stays.
        assertFalse(f.chkWin11TPM.shown)
        assertFalse(f.chkOnlineAccount.shown)
        load("win.iso")
        for (box in listOf(f.chkWin11TPM, f.chkOnlineAccount, f.chkLocalAccount, f.chkRegionalOption, f.chkPrivacy, f.chkDisableBitlocker))
            assertTrue(box.shown)
        assertTrue(f.chkRegionalOption.text.endsWith(WindowsRegion.getDeviceRegion()))
        // Each header shows its content on the first click and hides it on the second.
        for ((header, content) in listOf(R.id.headerWindowsCustomization to f.expandableContent, R.id.headerAdvancedOptions to f.expandableContentAdvanced)) {
            activity.findViewById<View>(header).performClick()
            assertTrue(content.shown)
            activity.findViewById<View>(header).performClick()
            assertFalse(content.shown)
        }
    }

    @Test
    fun localAccountUsernameRulesAndConfirm() {
        plugDrive()
        load("win.iso")
        fun dialog(): AlertDialog {
            f.chkLocalAccount.isChecked = true
            return awaitDialog()
        }
        fun AlertDialog.submit(name: String): CharSequence? {
            val field = findViewById<EditText>(R.id.etDialogUsername)!!
            field.setText(name)
            findViewById<View>(R.id.btnDialogSubmit)!!.performClick()
            TestApp.settle()
            return field.error
        }
        val names = dialog()
        // Two spaces and two letters are both too short, and a reserved name is refused in upper
        // case too.
        assertEquals(str(R.string.username_too_short), names.submit("  "))
        assertEquals(str(R.string.username_too_short), names.submit("ab"))
        assertEquals(str(R.string.invalid_username), names.submit(WindowsUsers.reservedNames().first().uppercase()))
        names.submit(" bob ")
        val confirm = awaitDialog()
        // The confirm dialog and the username row show the name with its spaces trimmed.
        assertEquals("bob", confirm.findViewById<TextView>(R.id.tvConfirmUsername)!!.text.toString())
        confirm.findViewById<View>(R.id.btnConfirmOk)!!.performClick()
        TestApp.settle()
        val row = activity.findViewById<EditText>(R.id.etLocalUsername)
        assertTrue(row.shown)
        assertEquals("bob", row.text.toString())

        f.chkLocalAccount.isChecked = false
        dialog().submit("alice")
        // Cancel on the confirm dialog unchecks the box and hides the row.
        awaitDialog().findViewById<View>(R.id.btnConfirmCancel)!!.performClick()
        TestApp.settle()
        assertFalse(f.chkLocalAccount.isChecked)
        assertFalse(row.shown)
    }

    @Test
    fun startChecksInOrder() {
        // Without a drive, Start shows no dialog at all.
        boot(0)
        assertNull(clickStart())
        plugDrive(64L shl 20)
        boot(1)
        // unreadable wins over too little space
        val image = copy("linux.iso")
        load(image)
        // The image is truncated after loading. Start then reports it unreadable ahead of the 64
        // MiB space check, and the image is cleared.
        RandomAccessFile(image, "rw").use { it.setLength(0) }
        assertEquals(str(R.string.can_not_open_file), clickStart())
        assertNull(state.isoImage.value)
        load("linux.iso")
        assertEquals(str(R.string.no_available_space), clickStart())

        TestApp.unplugDrive()
        plugDrive(3L shl 40)
        boot(0)
        // On 3 TiB, position 0 of both spinners (MBR, FAT32) hits the MBR size limit first. GPT
        // then hits the FAT32 limit, and file system 2 passes through to the erase warning.
        f.spinnerPartitionTable.setSelection(0)
        f.spinnerFileSystem.setSelection(0)
        TestApp.settle()
        assertEquals("MBR " + str(R.string.cannot_handle_partitions_larger_than_2tb), clickStart())
        f.spinnerPartitionTable.setSelection(1)
        TestApp.settle()
        assertEquals(str(R.string.fat32_is_not_supported_for_devices_larger_than_2tb), clickStart())
        f.spinnerFileSystem.setSelection(2)
        TestApp.settle()
        assertTrue(clickStart()!!.startsWith(str(R.string.all_data_will_be_deleted)))
    }

    /** Start and OK on the warning: the coins and pending coins that OK leaves; then the run goes to its end. */
    private fun confirmStart(): Pair<Int, Int> {
        TestApp.latestDialog()?.dismiss()
        start.performClick()
        awaitDialog().getButton(BUTTON_POSITIVE).performClick()
        // Only the OK click's task runs here, so the coins are read right after OK and before the
        // run goes on.
        shadowOf(Looper.getMainLooper()).runOneTask() // the button's click
        val spent = CoinManager.getCoins() to CommonUtils.prefs().getInt(CoinManager.pendingCoinsKey(), -1)
        // Done once processing is off and the pending-coins key is gone, which marks the run
        // finished.
        Work.idleUntil { state.processing.value == false && !CommonUtils.prefs().contains(CoinManager.pendingCoinsKey()) }
        return spent
    }

    @Test
    fun okSpendsTwoCoinsToExtractOneForNonBootableNoneForIsoModeAndTooFewOffersGetCoins() {
        plugDrive()
        load("linux.iso")
        CoinManager.addCoins(1)
        start.performClick()
        awaitDialog().getButton(BUTTON_POSITIVE).performClick()
        val short = awaitDialog()
        // One coin is one short of the two needed: a dialog offers more and the coin stays.
        assertEquals(CommonUtils.getFormattedString(R.string.you_don_t_have_enough_coins_to_start_processing_required_coins, 2), short.message())
        assertEquals(1, CoinManager.getCoins())
        short.getButton(BUTTON_POSITIVE).performClick()
        TestApp.settle()
        // The get-coins offer ends without a purchase, shown as a toast.
        assertEquals(str(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast())

        CoinManager.addCoins(2)
        // Starting from 3 coins, extracting the image's files spends 2 and leaves 2 pending.
        // Formatting spends 1 more. ISO mode on raw.img spends none yet still writes a pending
        // count of 0, not the -1 default.
        assertEquals(1 to 2, confirmStart())
        boot(0)
        assertEquals(0 to 1, confirmStart())
        boot(1)
        load("raw.img")
        assertEquals(0 to 0, confirmStart())
    }
}
