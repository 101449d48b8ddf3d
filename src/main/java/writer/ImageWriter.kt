package writer

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import burn.BurnIso
import burn.BurnSource
import com.torbera.iso2usb.MyApplication
import com.torbera.iso2usb.R
import com.torbera.iso2usb.workers.BurnIsoWorker
import filesystem.FileSystemType
import format.DiskFormatter
import iso.IsoArchive
import iso.IsoFile
import iso.IsoImage
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import model.ProgressCallback
import resource.Resource
import ui.BurnStateHolder
import com.torbera.commons.MyApplication as CommonApplication

/**
 * What BurnIsoWorker burns: handed over in MyApplication.burnRequest. A job (ISO mode's copy, a
 * non-bootable drive's format) runs instead of writing source's files.
 */
class BurnRequest(
    val source: BurnSource?,
    val config: IsoImage?,
    val fileSystemType: FileSystemType,
    val gpt: Boolean,
    val uefi: Boolean,
    val job: ((ProgressCallback) -> Boolean)? = null,
)

object ImageWriter {
    /**
     * Writes onto the drive through BurnIsoWorker while processing is true and hands the result to
     * callback: a raw image (ISO mode) copied as it is, a non-bootable drive only formatted, or an
     * image's files or the DOS system files. Exceptions reach the caller, which gives the coins back.
     */
    suspend fun write(
        isGPT: Boolean,
        fileSystem: FileSystemType,
        clusterSize: Int,
        isIsoMode: Boolean,
        speedMode: Boolean,
        nonBootable: Boolean,
        split: Boolean,
        image: IsoImage?,
        file: IsoFile?,
        source: IsoArchive?,
        processing: MutableLiveData<Boolean>,
        callback: suspend (Resource<Unit>) -> Unit,
    ) {
        processing.value = true
        val context = MyApplication.instance
        val result = when {
            isIsoMode -> file!!.let { run(context, BurnRequest(null, image, fileSystem, isGPT, false) { progress -> copyRaw(it, progress) }) }
            nonBootable -> run(context, BurnRequest(null, image, fileSystem, isGPT, false) {
                DiskFormatter.format(context, BurnStateHolder.state().blockDevice!!, image?.label() ?: "", isGPT, fileSystem, false, clusterSize)
            })
            else -> burn(context, isGPT, fileSystem, speedMode, split, image, source)
        }
        callback(result)
        processing.value = false
    }

    /** The image file onto the drive from sector 0; a stop ends it and counts as done, as in BurnIso. */
    private fun copyRaw(file: IsoFile, progress: ProgressCallback): Boolean {
        val device = BurnStateHolder.state().blockDevice!!
        val buffer = ByteArray(1 shl 20)
        var done = 0L
        file.seek(0)
        while (!BurnIso.stopRequested) {
            val n = file.read(buffer)
            if (n <= 0) break
            device.write(done, buffer.copyOf(n))
            done += n
            progress.onProgress((done * 100 / file.length()).toInt(), file.name())
        }
        return true
    }

    /**
     * Runs BurnIsoWorker on the image's files (in speed mode first extracted into the cache) or on
     * the DOS system files, and reports how the work ended. The cache folder is emptied after.
     */
    private suspend fun burn(
        context: Context,
        isGPT: Boolean,
        fileSystem: FileSystemType,
        speedMode: Boolean,
        split: Boolean,
        image: IsoImage?,
        source: IsoArchive?,
    ): Resource<Unit> {
        val dos = image?.usesDosBoot == true
        val cache = File(context.cacheDir, "image")
        try {
            val burnSource = withContext(Dispatchers.IO) {
                when {
                    dos -> {
                        val folder = if (image!!.isMsDos()) "dos/msdos" else "dos/freedos"
                        for (name in context.assets.list(folder)!!) save(context.assets.open("$folder/$name"), File(cache, name))
                        BurnSource(null, cache, false)
                    }
                    source == null -> null
                    speedMode -> {
                        extract(source, cache)
                        BurnSource(null, cache, split)
                    }
                    else -> BurnSource(source, null, split)
                }
            }
            // The UEFI:NTFS partition lets UEFI boot an image from a file system it can't read
            val uefi = (fileSystem == FileSystemType.NTFS || fileSystem == FileSystemType.EXFAT) && image?.isUefiBootable() == true
            return run(context, BurnRequest(burnSource, image, if (dos) FileSystemType.FAT32 else fileSystem, isGPT, uefi))
        } finally {
            withContext(Dispatchers.IO) { cache.deleteRecursively() }
        }
    }

    /** Runs request as the unique work "burning_iso" (which the progress view's Stop cancels) and reports how it ended. */
    private suspend fun run(context: Context, request: BurnRequest): Resource<Unit> {
        MyApplication.burnRequest = request
        // Cleared here, not when the files start, so a Stop while the drive is prepared counts
        BurnIso.stopRequested = false
        val work = OneTimeWorkRequest.from(BurnIsoWorker::class.java)
        val manager = WorkManager.getInstance(context)
        manager.enqueueUniqueWork("burning_iso", ExistingWorkPolicy.REPLACE, work)
        val info = manager.getWorkInfoByIdFlow(work.id).first { it?.state?.isFinished == true }
        return when (info.state) {
            WorkInfo.State.SUCCEEDED -> Resource.success(Unit)
            WorkInfo.State.CANCELLED -> Resource.canceled()
            else -> Resource.failed(context.getString(R.string.burning_failed))
        }
    }

    /** Every folder and file of the image into folder, with the progress on the progress view. */
    private fun extract(source: IsoArchive, folder: File) {
        val view = CommonApplication.AppState.getInstance().progressFragment
        view.setTexts(MyApplication.instance.getString(R.string.preparing), "")
        val entries = source.getEntries()
        entries.forEachIndexed { i, entry ->
            val file = File(folder, entry.path)
            if (entry.isDirectory()) file.mkdirs() else save(source.openStream(entry), file)
            view.setProgress((i + 1) * 100 / entries.size, entry.path)
        }
    }

    private fun save(input: InputStream, file: File) {
        file.parentFile!!.mkdirs()
        input.use { file.outputStream().use { out -> it.copyTo(out) } }
    }
}
