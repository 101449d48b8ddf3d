// PLACEHOLDER (to be replaced by the drive stack's real files; delete this file then)
package com.torbera.filesystems.fs.ext

import blockdevice.BlockDevice
import com.torbera.filesystems.fs.PlaceholderFs
import filesystem.FileSystemType

class ExtFileSystem(val device: BlockDevice, val type: FileSystemType) : PlaceholderFs()
object Ext {
    fun umount() {}
    fun attach(device: BlockDevice): Boolean = TODO("issue 3")
    fun format(version: Int, label: String): Boolean = TODO("issue 3")
}
