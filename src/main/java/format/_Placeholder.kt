// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package format

import android.content.Context
import blockdevice.BlockDevice
import filesystem.FileSystemType

object DiskFormatter {
    fun getClusterSizes(fs: FileSystemType, bytes: Long, sectorSize: Int): IntArray = TODO("issue 3")
    fun getDefaultClusterSize(fs: FileSystemType, bytes: Long): Int = TODO("issue 3")
    fun format(context: Context, device: BlockDevice, label: String, gpt: Boolean, type: FileSystemType, uefi: Boolean, clusterSize: Int = 0): Boolean = TODO("issue 3")
}
