// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package com.torbera.filesystems.fs.ntfs3g

import blockdevice.BlockDevice
import com.torbera.filesystems.fs.PlaceholderFs

class NtfsFileSystem : PlaceholderFs() {
    var blockDevice: BlockDevice? = null
    var label: String = ""
}
object Ntfs {
    fun unmount() {}
    fun attach(device: BlockDevice): Boolean = TODO("issue 3")
    fun format(label: String): Boolean = TODO("issue 3")
}
