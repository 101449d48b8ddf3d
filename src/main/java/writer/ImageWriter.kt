package writer

import androidx.lifecycle.MutableLiveData
import filesystem.FileSystemType
import iso.IsoArchive
import iso.IsoFile
import iso.IsoImage
import resource.Resource

/** What BurnIsoWorker burns: handed over in MyApplication.burnRequest. */
class BurnRequest(
    val source: IsoArchive?,
    val config: IsoImage?,
    val fileSystemType: FileSystemType,
    val gpt: Boolean,
    val uefi: Boolean,
)

object ImageWriter {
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
        TODO("issue 6")
    }
}
