package burn

import android.content.Context
import filesystem.FileSystem
import iso.IsoArchive
import iso.IsoImage
import model.ProgressCallback

object BurnIso {
    @Volatile
    var stopRequested = false

    fun burn(context: Context, source: IsoArchive, fs: FileSystem, config: IsoImage, uefi: Boolean, progress: ProgressCallback): Boolean {
        TODO("issue 6")
    }
}
