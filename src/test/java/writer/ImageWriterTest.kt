/*
 * Robolectric tests that run a whole burn through the Burning helper and then check what reached
 * the drive image: its boot code, partition bytes, file set, the coin balance, the closing dialog
 * and the notification. Burning.open runs before each test and Burning.close after it. The two
 * Stop tests go through stopAtTheFirstWrite, which swaps the state's block device for a wrapper
 * that blocks the worker inside its first write. Each test also waits in Work.idleUntil until the
 * cancel is seen and the pending coins are settled, and then resets WorkManager.
 */
package writer

import android.app.NotificationManager
import android.net.Uri
import androidx.work.WorkManager
import blockdevice.BlockDevice
import burn.BurnIso
import com.torbera.commons.CoinManager
import com.torbera.commons.CommonUtils
import com.torbera.commons.MyApplication.AppState
import filesystem.FileSystemType
import iso.IsoFile
import iso.IsoImage
import java.io.File
import java.util.concurrent.CountDownLatch
import mbrcode.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.Burning
import testutil.Drive
import testutil.TestApp
import testutil.Work
import ui.BurnStateHolder

@RunWith(RobolectricTestRunner::class)
class ImageWriterTest {
    /**
     * The file system of the image the last pick loaded; the !! throws if no image was picked.
     */
    private val archive get() = AppState.getInstance().isoFileSystem.value!!

    @Before
    fun open() = Burning.open()

    @After
    fun close() = Burning.close()

    @Test
    fun burnsTheImageFilesOntoFat32() {
        Burning.start(false, FileSystemType.FAT32, Burning.pick("linux.iso"), coins = 2)
        val files = Burning.files()
        assertEquals(archive.getEntries().map { it.path }.toSet(), files.keys)
        // Byte 450 is the type byte of the first MBR partition entry: the table starts at 446, and
        // the type sits at offset 4.
        assertEquals(0x0C, Burning.bytes(450, 1)[0].toInt()) // FAT32 (LBA)
        // The first 440 bytes of sector 0 are the MBR boot code area, which ends where the disk
        // signature begins.
        assertArrayEquals(LegacyMbrCode.code, Burning.bytes(0, 440))
        // The burn finished, so the 2 coins stay spent; the stop and failure tests below get them
        // back.
        assertEquals(0, CoinManager.getCoins())
        // Each ends with an emoji of its own
        val message = Burning.dialogMessage().substringBeforeLast(' ')
        assertEquals("Writing the image finished successfully", message)
        // Notification id 2 must carry the same message, without its emoji, in its text extra.
        val notification = shadowOf(Burning.app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals(message, notification.extras.getString("android.text")!!.substringBeforeLast(' '))
    }

    @Test
    fun speedModeBurnsFromTheCacheWithInstallWimSplit() {
        Burning.start(true, FileSystemType.FAT32, Burning.pick("win.iso"), coins = 2, speed = true, split = true)
        val files = Burning.files()
        // Only install.wim is renamed to install.swm. The test image's WIM is smaller than
        // WimSplitter.PART_SIZE, so split writes a single part and no install2.swm.
        assertEquals(archive.getEntries().map { it.path.replace("install.wim", "install.swm") }.toSet(), files.keys)
        // With one part, that part holds the whole install.wim byte for byte.
        assertArrayEquals(archive.openStream(archive.findEntry("/sources/install.wim")!!).readBytes(), files["/sources/install.swm"])
        assertArrayEquals(GptMbrCode.code, Burning.bytes(0, 440))
        // After a speed-mode burn, the image cached under cacheDir is gone.
        assertFalse(File(Burning.app.cacheDir, "image").exists())
    }

    @Test
    fun isoModeCopiesTheImageAsItIs() {
        Burning.start(false, FileSystemType.FAT32, Burning.pick("raw.img"), coins = 0, isoMode = true)
        val image = javaClass.getResourceAsStream("/images/raw.img")!!.readBytes()
        assertArrayEquals(image, Burning.bytes(0, image.size))
        assertEquals("Writing the image finished successfully", Burning.dialogMessage().substringBeforeLast(' '))
    }

    @Test
    fun stopEndsAnIsoModeCopyEarly() {
        // The image is 3 MiB (3 shl 20 = 3,145,728 bytes) of byte 1, so any written byte reads 1
        // and any unwritten byte reads 0.
        val image = File.createTempFile("big", ".img").apply { deleteOnExit(); writeBytes(ByteArray(3 shl 20) { 1 }) }
        AppState.getInstance().isoFile.value = IsoFile(Burning.app, Uri.fromFile(image))
        stopAtTheFirstWrite { Burning.start(false, FileSystemType.FAT32, null, coins = 0, isoMode = true, wait = false) }
        // The held first write still lands once it is released.
        assertEquals(1, Burning.bytes(0, 1)[0].toInt())
        assertEquals(0, Burning.bytes(1 shl 20, 1)[0].toInt()) // the copy's second MiB never came
        // With coins = 0, the stop message names a cost of 0.
        assertTrue(Burning.dialogMessage().endsWith("costs 0 coins."))
    }

    @Test
    fun nonBootableOnlyFormatsWithTheChosenClusterSize() {
        Burning.fragment.spinnerBootSelection.setSelection(0)
        TestApp.idle()
        Burning.fragment.spinnerFileSystem.setSelection(1) // EXFAT
        TestApp.idle()
        Burning.fragment.spinnerClusterSize.setSelection(2) // 16 KiB
        Burning.start(true, FileSystemType.EXFAT, null, coins = 1)
        // "EFI PART" at byte 512 (LBA 1) is the GPT header signature.
        assertEquals("EFI PART", String(Burning.bytes(512, 8)))
        // The partition starts at LBA 2048, which is 1 MiB. The exFAT OEM name sits 3 bytes into
        // its boot sector.
        assertEquals("EXFAT   ", String(Burning.bytes(2048 * 512 + 3, 8)))
        // A 16 KiB cluster over 512-byte sectors is 32 sectors. The stub formatter writes
        // numberOfTrailingZeros(32) = 5.
        assertEquals(5, Burning.bytes(2048 * 512 + 109, 1)[0].toInt()) // 2^5 sectors a cluster
        assertEquals("Writing the image finished successfully", Burning.dialogMessage().substringBeforeLast(' '))
    }

    @Test
    fun dosDrivesGetTheirSystemFilesAndBootCode() {
        // Boot-selection position 2 expects the MS-DOS system files, and position 3 the FreeDOS
        // ones.
        for ((position, files) in mapOf(2 to setOf("/COMMAND.COM", "/IO.SYS", "/MSDOS.SYS"), 3 to setOf("/COMMAND.COM", "/KERNEL.SYS"))) {
            Burning.fragment.spinnerBootSelection.setSelection(position)
            val image = IsoImage().apply { setMsDos(position == 2); setFreeDos(position == 3) }
            Burning.start(false, FileSystemType.NTFS, image, coins = 1)
            assertEquals(files, Burning.files().keys)
            // Both DOS choices get the default MBR boot code.
            assertArrayEquals(DefaultMbrCode.code, Burning.bytes(0, 440))
        }
    }

    @Test
    fun stopEndsTheBurnWithoutAnErrorAndGivesTheCoinsBack() {
        stopAtTheFirstWrite { Burning.start(false, FileSystemType.FAT32, Burning.pick("linux.iso"), coins = 2, wait = false) }
        // The stop came before any file was finished, so no file is on the drive.
        assertEquals(emptyMap<String, ByteArray?>(), Burning.files())
        assertEquals(2, CoinManager.getCoins())
        assertTrue(Burning.dialogMessage().endsWith("costs 2 coins."))
    }

    /** Starts a burn and presses Stop while its first write onto the drive waits, until the Stop has reached the worker. */
    private fun stopAtTheFirstWrite(start: () -> Unit) {
        // This is the drive the test set up. The wrapper passes every call through to it.
        val drive = BurnStateHolder.state().blockDevice!!
        val writing = CountDownLatch(1)
        val held = CountDownLatch(1)
        BurnStateHolder.state().blockDevice = object : BlockDevice() {
            override val blocks = drive.blocks
            override fun getSectorSize() = drive.getSectorSize()
            override fun readBlocks(lba: Long, buf: ByteArray, off: Int, len: Int) = drive.readBlocks(lba, buf, off, len)
            override fun writeBlocks(lba: Long, buf: ByteArray, off: Int, len: Int) {
                // Tells the test that the worker has reached the drive.
                writing.countDown()
                // Blocks the worker thread inside its first write, so the cancel arrives mid-burn.
                held.await()
                drive.writeBlocks(lba, buf, off, len)
            }
        }
        start()
        Work.idleUntil { writing.count == 0L }
        WorkManager.getInstance(Burning.app).cancelUniqueWork("burning_iso") // what the progress view's Stop does
        // The write stays held until BurnIso has seen the stop; released earlier, the worker could
        // finish first.
        Work.idleUntil { BurnIso.stopRequested }
        held.countDown()
        // The pending-coins key leaves the prefs once the stopped burn has settled its coins.
        Work.idleUntil { !CommonUtils.prefs().contains(CoinManager.pendingCoinsKey()) }
        // Shuts down WorkManager's executor and closes its database, so the next start gets a
        // fresh instance.
        Work.reset()
    }

    @Test
    fun failuresShowTheErrorAndGiveTheCoinsBack() {
        // The drive pulled out: the worker's error, burnResultCoroutine's refund
        Drive.pullOut()
        Burning.start(false, FileSystemType.FAT32, Burning.pick("plain.iso"), coins = 2)
        // Only the text before the first period is compared, so whatever follows it does not
        // matter.
        assertEquals("Writing failed", Burning.dialogMessage().substringBefore('.'))
        assertEquals(2, CoinManager.getCoins())
        // A write error: a drive too small for the files
        Drive.plugIn((1L shl 20) + (64L shl 10))
        Burning.start(false, FileSystemType.FAT, Burning.pick("win.iso"), coins = 2)
        assertEquals("Writing failed", Burning.dialogMessage().substringBefore('.'))
        assertEquals(4, CoinManager.getCoins())
        // The image unreadable in ISO mode: the copy fails in the worker
        Burning.pick("raw.img")
        // (the channel closes; Robolectric then fails on the descriptor under Java 17)
        runCatching { AppState.getInstance().isoFile.value!!.close() }
        Burning.start(false, FileSystemType.FAT32, null, coins = 0, isoMode = true)
        assertEquals("Writing failed", Burning.dialogMessage().substringBefore('.'))
        // An ISO-mode burn at 0 coins leaves the balance at 4.
        assertEquals(4, CoinManager.getCoins())
    }
}
