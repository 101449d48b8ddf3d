package testutil

import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import blockdevice.PartitionDevice
import com.torbera.commons.CoinManager
import com.torbera.commons.CommonUtils
import com.torbera.commons.MyApplication.AppState
import com.torbera.commons.USB
import com.torbera.commons.WarningDialog
import com.torbera.filesystems.fs.fat.FatBlockDevice
import com.torbera.iso2usb.IsoBurnerFragment
import com.torbera.iso2usb.StartProcessingCoroutine
import de.waldheinz.fs.FsDirectory
import de.waldheinz.fs.fat.FatFileSystem
import filesystem.FileSystemType
import iso.IsoFile
import iso.IsoImage
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import partition.PartitionTable
import ui.BurnStateHolder

/** Burns as the app runs them: a stand-in drive, the burner screen, an image picked, Start and OK. */
object Burning {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var fragment: IsoBurnerFragment

    /** Plugs in a new 64 MiB drive (any earlier one closed) and opens the burner screen, notifications allowed. */
    fun open() {
        USB.close()
        Drive.plugIn(64L shl 20)
        val activity = TestApp.launch()
        fragment = activity.supportFragmentManager.fragments.filterIsInstance<IsoBurnerFragment>().single()
    }

    fun close() = TestApp.finish()

    /** An image of src/test/resources/images: the file and its content go to the app state. */
    fun pick(name: String): IsoImage {
        val file = IsoFile(app, Uri.fromFile(File(javaClass.getResource("/images/$name")!!.toURI())))
        val image = IsoImage()
        AppState.getInstance().isoFile.value = file
        AppState.getInstance().isoFileSystem.value = image.open(app, file)
        TestApp.idle() // the screen's observers of the two
        return image
    }

    /** Start's warning answered OK (the coins added first); unless told not to, waits for the end. */
    fun start(gpt: Boolean, fs: FileSystemType, image: IsoImage?, coins: Int, speed: Boolean = false, split: Boolean = false, isoMode: Boolean = false, wait: Boolean = true) {
        CoinManager.addCoins(coins)
        WarningDialog.show(coins, "", true, StartProcessingCoroutine(fragment, gpt, fs, isoMode, speed, split, image, coins)::invoke)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        if (wait) Work.idleUntil { !CommonUtils.prefs().contains(CoinManager.pendingCoinsKey()) && AppState.getInstance().processing.value == false }
    }

    fun dialogMessage(): String =
        ShadowDialog.getShownDialogs().last { it is AlertDialog }.findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun bytes(offset: Long, length: Int) = ByteArray(length).also { BurnStateHolder.state().blockDevice!!.read(offset, it, 0, length) }

    /** Every folder (null) and file (its bytes) on the FAT volume of the drive's first partition. */
    fun files(): Map<String, ByteArray?> {
        val device = BurnStateHolder.state().blockDevice!!
        val partition = PartitionTable.detect(device)!!.partitions()[0]
        val fat = FatFileSystem.read(FatBlockDevice(PartitionDevice(device, partition.start(), partition.blocks)), true)
        val found = sortedMapOf<String, ByteArray?>()
        fun walk(folder: FsDirectory, path: String) {
            for (entry in folder) {
                if (entry.name.startsWith(".")) continue
                val name = path + "/" + entry.name
                if (entry.isDirectory) walk(entry.directory, name.also { found[it] = null })
                else found[name] = ByteBuffer.allocate(entry.file.length.toInt()).also { entry.file.read(0, it) }.array()
            }
        }
        walk(fat.root, "")
        return found
    }
}
